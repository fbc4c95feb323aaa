/*
 * Stand-in for AppLovin's MAX SDK, since the ad service cannot be had here: it serves no ads, but
 * answers as the SDK does, with its callbacks on the main thread.
 */
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

// What the interstitial and the rewarded ad share: a load fills the ad, a show uses it up.
abstract class MaxFullscreenAd
{
	private final MaxAd mAd;
	protected MaxAdListener mListener = null;
	private MaxAdRevenueListener mRevenueListener = null;
	private volatile boolean mReady = false;

	MaxFullscreenAd(String adUnitId, MaxAdFormat format)
	{
		mAd = new MaxAd(adUnitId, format);
	}

	public void setListener(MaxAdListener listener)
	{
		mListener = listener;
	}

	public void setRevenueListener(MaxAdRevenueListener listener)
	{
		mRevenueListener = listener;
	}

	public boolean isReady()
	{
		return mReady;
	}

	public void loadAd()
	{
		new Handler(Looper.getMainLooper()).post(() ->
		{
			mReady = true;
			mListener.onAdLoaded(mAd);
		});
	}

	public void showAd()
	{
		final boolean ready = mReady;
		mReady = false;
		new Handler(Looper.getMainLooper()).post(() ->
		{
			if (!ready)
			{
				mListener.onAdDisplayFailed(mAd, new MaxError("The ad is not ready"));
				return;
			}
			mListener.onAdDisplayed(mAd);
			if (mRevenueListener != null)
				mRevenueListener.onAdRevenuePaid(mAd);
			onShown(mAd);
			mListener.onAdHidden(mAd);
		});
	}

	protected void onShown(MaxAd ad)
	{
	}
}
