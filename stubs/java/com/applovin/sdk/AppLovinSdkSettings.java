/*
 * Stand-in for AppLovin's MAX SDK, since the ad service cannot be had here: it serves no ads, but
 * answers as the SDK does, with its callbacks on the main thread.
 */
package com.applovin.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AppLovinSdkSettings
{
	private List<String> mInitializationAdUnitIds = new ArrayList<>();

	public AppLovinSdkSettings(Context context)
	{
	}

	public void setInitializationAdUnitIds(List<String> adUnitIds)
	{
		mInitializationAdUnitIds = new ArrayList<>(adUnitIds);
	}

	List<String> getInitializationAdUnitIds()
	{
		return mInitializationAdUnitIds;
	}
}
