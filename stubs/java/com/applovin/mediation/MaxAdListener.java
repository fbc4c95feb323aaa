/*
 * Stand-in for AppLovin's MAX SDK, since the ad service cannot be had here: it serves no ads, but
 * answers as the SDK does, with its callbacks on the main thread.
 */
package com.applovin.mediation;

public interface MaxAdListener
{
	void onAdLoaded(MaxAd ad);
	void onAdDisplayed(MaxAd ad);
	void onAdHidden(MaxAd ad);
	void onAdClicked(MaxAd ad);
	void onAdLoadFailed(String adUnitId, MaxError error);
	void onAdDisplayFailed(MaxAd ad, MaxError error);
}
