/*
 * Stand-in for the AppsFlyer SDK, an attribution service whose SDK reaches its servers and needs
 * classes that are not served. It calls no network: it logs what it is given, and checks a
 * purchase the way the service does, against the public key.
 */
package com.appsflyer;

public interface AppsFlyerInAppPurchaseValidatorListener
{
	void onValidateInApp();
	void onValidateInAppFailure(String error);
}
