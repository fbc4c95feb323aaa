/*
 * Stand-in for the AppsFlyer SDK, an attribution service whose SDK reaches its servers and needs
 * classes that are not served. It calls no network: it logs what it is given, and checks a
 * purchase the way the service does, against the public key.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

public class AppsFlyerLib
{
	private static final String TAG = "AppsFlyerLib";
	private static final AppsFlyerLib sInstance = new AppsFlyerLib();

	private String mDevKey = null;
	private AppsFlyerInAppPurchaseValidatorListener mValidatorListener = null;

	public static AppsFlyerLib getInstance()
	{
		return sInstance;
	}

	// The conversion listener is not used by this stand-in.
	public AppsFlyerLib init(String devKey, Object conversionListener, Context context)
	{
		mDevKey = devKey;
		Log.i(TAG, "init " + devKey);
		return this;
	}

	public void start(Context context)
	{
		Log.i(TAG, "start " + mDevKey + " for " + context.getPackageName());
	}

	public void setDebugLog(boolean debugLog)
	{
		Log.i(TAG, "setDebugLog " + debugLog);
	}

	public void registerValidatorListener(Context context, AppsFlyerInAppPurchaseValidatorListener listener)
	{
		mValidatorListener = listener;
	}

	/**
	 * Play signs the purchase data with SHA1withRSA, and publicKey is the game's base64 RSA key.
	 */
	public void validateAndLogInAppPurchase(Context context, String publicKey, String signature, String purchaseData, String price, String currency, Map<String, String> additionalParameters)
	{
		Log.i(TAG, "validateAndLogInAppPurchase " + price + " " + currency + " signature " + signature + " data " + purchaseData);
		String failure = null;
		if (publicKey == null || signature == null || purchaseData == null || price == null || currency == null)
		{
			failure = "missing parameter";
		}
		else
		{
			try
			{
				Signature verifier = Signature.getInstance("SHA1withRSA");
				verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
				verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
				if (!verifier.verify(Base64.getDecoder().decode(signature)))
					failure = "signature does not match the purchase data";
			}
			catch (GeneralSecurityException | IllegalArgumentException e)
			{
				failure = e.toString();
			}
		}
		if (mValidatorListener == null)
			return;
		if (failure == null)
			mValidatorListener.onValidateInApp();
		else
			mValidatorListener.onValidateInAppFailure(failure);
	}
}
