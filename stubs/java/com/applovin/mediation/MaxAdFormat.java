/*
 * Stand-in for AppLovin's MAX SDK, since the ad service cannot be had here: it serves no ads, but
 * answers as the SDK does, with its callbacks on the main thread.
 */
package com.applovin.mediation;

public class MaxAdFormat
{
	public static final MaxAdFormat INTERSTITIAL = new MaxAdFormat("INTER");
	public static final MaxAdFormat REWARDED = new MaxAdFormat("REWARDED");

	private final String mLabel;

	private MaxAdFormat(String label)
	{
		mLabel = label;
	}

	public String getLabel()
	{
		return mLabel;
	}
}
