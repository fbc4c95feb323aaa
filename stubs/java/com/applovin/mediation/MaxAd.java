/*
 * Stand-in for AppLovin's MAX SDK, since the ad service cannot be had here: it serves no ads, but
 * answers as the SDK does, with its callbacks on the main thread.
 */
package com.applovin.mediation;

public class MaxAd
{
	private final String mAdUnitId;
	private final MaxAdFormat mFormat;

	public MaxAd(String adUnitId, MaxAdFormat format)
	{
		mAdUnitId = adUnitId;
		mFormat = format;
	}

	public String getNetworkName()
	{
		return "AppLovin stand-in";
	}

	// A stand-in ad earns nothing.
	public double getRevenue()
	{
		return 0.0;
	}

	public MaxAdFormat getFormat()
	{
		return mFormat;
	}

	public String getAdUnitId()
	{
		return mAdUnitId;
	}
}
