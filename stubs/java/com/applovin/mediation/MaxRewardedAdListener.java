/*
 * Stand-in for AppLovin's MAX SDK, since the ad service cannot be had here: it serves no ads, but
 * answers as the SDK does, with its callbacks on the main thread.
 */
package com.applovin.mediation;

public interface MaxRewardedAdListener extends MaxAdListener
{
	void onRewardedVideoStarted(MaxAd ad);
	void onRewardedVideoCompleted(MaxAd ad);
	void onUserRewarded(MaxAd ad, MaxReward reward);
}
