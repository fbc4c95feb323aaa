/*
 * Stand-in for AppLovin's MAX SDK, since the ad service cannot be had here: it serves no ads, but
 * answers as the SDK does, with its callbacks on the main thread.
 */
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

public class MaxRewardedAd extends MaxFullscreenAd
{
	private MaxRewardedAd(String adUnitId)
	{
		super(adUnitId, MaxAdFormat.REWARDED);
	}

	public static MaxRewardedAd getInstance(String adUnitId, Activity activity)
	{
		return new MaxRewardedAd(adUnitId);
	}

	// A rewarded ad shown to its end rewards the user.
	@Override
	protected void onShown(MaxAd ad)
	{
		MaxRewardedAdListener listener = (MaxRewardedAdListener) mListener;
		listener.onRewardedVideoStarted(ad);
		listener.onRewardedVideoCompleted(ad);
		listener.onUserRewarded(ad, new MaxReward());
	}
}
