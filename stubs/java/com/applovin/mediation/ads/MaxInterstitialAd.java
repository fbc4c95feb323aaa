/*
 * Stand-in for AppLovin's MAX SDK, since the ad service cannot be had here: it serves no ads, but
 * answers as the SDK does, with its callbacks on the main thread.
 */
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;

public class MaxInterstitialAd extends MaxFullscreenAd
{
	public MaxInterstitialAd(String adUnitId, Activity activity)
	{
		super(adUnitId, MaxAdFormat.INTERSTITIAL);
	}
}
