/*
 * Stand-in for AppLovin's MAX SDK, since the ad service cannot be had here: it serves no ads, but
 * answers as the SDK does, with its callbacks on the main thread.
 */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppLovinSdk
{
	private static final String TAG = "AppLovinSdk";
	private static AppLovinSdk sInstance = null;

	private final AppLovinSdkSettings mSettings;
	private String mMediationProvider = null;

	public interface SdkInitializationListener
	{
		void onSdkInitialized(AppLovinSdkConfiguration configuration);
	}

	private AppLovinSdk(AppLovinSdkSettings settings)
	{
		mSettings = settings;
	}

	public static AppLovinSdk getInstance(AppLovinSdkSettings settings, Context context)
	{
		sInstance = new AppLovinSdk(settings);
		return sInstance;
	}

	public static AppLovinSdk getInstance(Context context)
	{
		return sInstance != null ? sInstance : getInstance(new AppLovinSdkSettings(context), context);
	}

	public void setMediationProvider(String provider)
	{
		mMediationProvider = provider;
	}

	public void initializeSdk(final SdkInitializationListener listener)
	{
		Log.i(TAG, "initializeSdk (" + mMediationProvider + ") ad units " + mSettings.getInitializationAdUnitIds());
		new Handler(Looper.getMainLooper()).post(() -> listener.onSdkInitialized(new AppLovinSdkConfiguration()));
	}

	public void showMediationDebugger()
	{
		Log.i(TAG, "showMediationDebugger: the mediation debugger would open here");
	}
}
