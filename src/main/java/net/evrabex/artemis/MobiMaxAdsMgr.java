/*
 * Loads and shows rewarded and interstitial ads through the AppLovin MAX SDK and reports each ad
 * event to native code. InitMaxAdsMgr hops to the UI thread, where InternalInitMaxAdsMgr builds
 * the three listeners and starts the SDK. Only when the SDK reports it is initialized does it
 * create an ad object for each non-empty unit id and trigger the first loads. After that the
 * listeners keep ads loaded: a hidden or failed-to-display ad triggers the next load, and a failed
 * load is retried after a growing delay. Show and Has calls return false until the matching ad
 * object exists and is ready, and paid revenue is logged to Firebase Analytics.
 */
package net.evrabex.artemis;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

// Rewarded and interstitial ads through AppLovin MAX, initialized with InitMaxAdsMgr

public class MobiMaxAdsMgr
{
	/**
	 * Set by the constructor, so the most recent instance built replaces any earlier one.
	 * CreateInstance returns this instance instead of building another.
	 */
	protected static MobiMaxAdsMgr m_instance;
	private static final String TAG = "MobiMaxAdsMgr";

	protected MaxAdListener m_InterstitialListener = null;
	protected MaxRewardedAdListener m_RewardedListener = null;
	protected MaxAdRevenueListener m_AdRevenueListener = null;

	private MaxInterstitialAd m_interstitialAd = null;
	protected MaxRewardedAd m_rewardedAd = null;

	/**
	 * Count consecutive load failures per format. Each count is reset to zero by that format's
	 * onAdLoaded and is used as the exponent of the retry delay.
	 */
	private int m_rewardedAdRetryAttempt = 0;
	private int m_interstitialAdRetryAttempt = 0;
	private int m_initialRetryDelayInSeconds = 2;	// initial 2^1 to 2^n -> n is max 6, so 2 to 64 seconds

	public MobiMaxAdsMgr()
	{
		m_instance = this;
	}

	public static MobiMaxAdsMgr CreateInstance()
	{
		if (m_instance != null)
		{
			LogDebug("CreateInstance ERROR, instance already created!");
			return m_instance;
		}

		return new MobiMaxAdsMgr();
	}

	public static void LogDebug(String message) {
		if (MobiBuildConfig.DEBUG) Log.d(TAG, message);
	}

	public void InitMaxAdsMgr(final String rewarded_ad_unit_id)
	{
		// Passes null for the interstitial unit, so no interstitial ad object is created and
		// ShowInterstitial keeps returning false.
		InitMaxAdsMgr(rewarded_ad_unit_id, null);
	}

	public void InitMaxAdsMgr(final String rewarded_ad_unit_id, final String interstitial_ad_unit_id)
	{
		// Setup is posted to the activity's UI thread and runs later, so no ad is available when
		// this call returns.
		MobiActivity.getInstance().runOnUiThread(new Runnable()
		{
			@Override public void run()
			{
				InternalInitMaxAdsMgr(rewarded_ad_unit_id, interstitial_ad_unit_id);
			}
		});
	}

	public void InternalInitMaxAdsMgr(final String rewarded_ad_unit_id, final String interstitial_ad_unit_id)
	{
		// The listeners are built before the SDK starts so that they already exist when
		// onSdkInitialized attaches them to the ad objects.
		m_InterstitialListener = new MaxAdListener()
		{
			public void onAdLoaded(final MaxAd ad)
			{
				// Interstitial ad is ready to be shown. m_interstitialAd.isReady() will now return 'true'
				LogDebug("INTER onAdLoaded");
				MobiActivity.LogMessageToCrashReporter("MobiMaxAdsMgr INTER onAdLoaded (network : " + ad.getNetworkName() + ")");

				// Reset retry attempt
				m_interstitialAdRetryAttempt = 0;
			}

			public void onAdDisplayed(final MaxAd ad)
			{
				LogDebug("INTER onAdDisplayed");
				MobiActivity.LogMessageToCrashReporter("MobiMaxAdsMgr INTER nativeOnInterstitialDidShow (network : " + ad.getNetworkName() +")");
				nativeOnInterstitialDidShow();
			}

			public void onAdHidden(MaxAd ad)
			{
				LogDebug("INTER onAdHidden");
				MobiActivity.LogMessageToCrashReporter("MobiMaxAdsMgr INTER nativeOnInterstitialDidHide (network : " + ad.getNetworkName() +")");
				nativeOnInterstitialDidHide();

				// Interstitial ad is hidden. Pre-load the next ad.
				m_interstitialAd.loadAd();
			}

			public void onAdClicked(final MaxAd ad)
			{
				LogDebug("INTER onAdClicked");
			}

			public void onAdLoadFailed(final String adUnitId, final MaxError error)
			{
				// Interstitial ad failed to load.
				// Reload with exponentially higher delays, up to a maximum delay (in this case 64 seconds)
				LogDebug("INTER onAdLoadFailed");
				MobiActivity.LogMessageToCrashReporter("MobiMaxAdsMgr INTER onAdLoadFailed " + error.getMessage());

				m_interstitialAdRetryAttempt++;
				// Attempt 1 waits 2^1 = 2 s and attempt 3 waits 2^3 = 8000 ms. From attempt 6 on
				// the exponent is capped at 6, giving 64000 ms each time until a load succeeds and
				// resets the count.
				long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(m_initialRetryDelayInSeconds, Math.min(6, m_interstitialAdRetryAttempt)));

				// The no-argument Handler posts to the looper of the thread running this callback.
				// The retry reuses the same interstitial object rather than creating a new one.
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						m_interstitialAd.loadAd();
					}
				}, delayMillis);
			}

			public void onAdDisplayFailed(MaxAd ad, final MaxError error)
			{
				LogDebug("INTER onAdDisplayFailed");
				MobiActivity.LogMessageToCrashReporter("MobiMaxAdsMgr INTER nativeOnInterstitialDidFailedToShown (network : " + ad.getNetworkName() +")");
				nativeOnInterstitialDidFailedToShown();

				// Interstitial ad failed to display. Load the next ad
				m_interstitialAd.loadAd();
			}
		};

		m_RewardedListener = new MaxRewardedAdListener()
		{
			@Override
			public void onAdLoaded(final MaxAd ad)
			{
				// Rewarded ad is ready to be shown. m_rewardedAd.isReady() will now return 'true'
				LogDebug("REWARD onAdLoaded");
				MobiActivity.LogMessageToCrashReporter("MobiMaxAdsMgr REWARD onAdLoaded (network : " + ad.getNetworkName() +")");

				// Reset retry attempt
				m_rewardedAdRetryAttempt = 0;
			}

			@Override
			public void onAdDisplayed(final MaxAd ad)
			{
				LogDebug("REWARD onAdDisplayed");
				MobiActivity.LogMessageToCrashReporter("MobiMaxAdsMgr REWARD nativeOnRewardedDidShow (network : " + ad.getNetworkName() +")");
				nativeOnRewardedDidShow();
			}

			@Override
			public void onAdHidden(MaxAd ad)
			{
				LogDebug("REWARD onAdHidden");
				MobiActivity.LogMessageToCrashReporter("MobiMaxAdsMgr REWARD nativeOnRewardedDidHide (network : " + ad.getNetworkName() +")");
				nativeOnRewardedDidHide();

				// Rewarded ad is hidden. Pre-load the next ad
				m_rewardedAd.loadAd();
			}

			@Override
			public void onAdClicked(final MaxAd ad)
			{
				LogDebug("REWARD onAdClicked");
			}

			@Override
			public void onAdLoadFailed(final String adUnitId, final MaxError error)
			{
				// Rewarded ad failed to load.
				LogDebug("REWARD onAdLoadFailed");
				MobiActivity.LogMessageToCrashReporter("MobiMaxAdsMgr REWARD onAdLoadFailed " + error.getMessage());

				// Reload with exponentially higher delays, up to a maximum delay (in this case 64 seconds)
				m_rewardedAdRetryAttempt++;
				// Uses the same backoff as the interstitial: attempt 2 gives pow(2, 2) = 4 s, so
				// m_rewardedAd is asked to load again after 4000 ms.
				long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(m_initialRetryDelayInSeconds, Math.min(6, m_rewardedAdRetryAttempt)));

				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						m_rewardedAd.loadAd();
					}
				}, delayMillis);
			}

			@Override
			public void onAdDisplayFailed(MaxAd ad, final MaxError error)
			{
				LogDebug("REWARD onAdDisplayFailed");
				MobiActivity.LogMessageToCrashReporter("MobiMaxAdsMgr REWARD nativeOnRewardedDidFailedToShow " + error.getMessage() + " (network : " + ad.getNetworkName() +")");
				nativeOnRewardedDidFailedToShow();

				// Rewarded ad failed to display. Load the next ad
				m_rewardedAd.loadAd();
			}

			@Override public void onRewardedVideoStarted(final MaxAd ad)
			{
				LogDebug("REWARD onRewardedVideoStarted");
			}

			@Override public void onRewardedVideoCompleted(final MaxAd ad)
			{
				LogDebug("REWARD onRewardedVideoCompleted");
			}

			@Override public void onUserRewarded(final MaxAd ad, final MaxReward reward)
			{
				LogDebug("REWARD onUserRewarded");
				MobiActivity.LogMessageToCrashReporter("MobiMaxAdsMgr REWARD nativeOnRewardUserForAd (network : " + ad.getNetworkName() +")");
				// Native code is told to grant the reward only here. The video started and
				// completed callbacks only log.
				nativeOnRewardUserForAd();
			}
		};

		m_AdRevenueListener = new MaxAdRevenueListener()
		{
			@Override
			public void onAdRevenuePaid(MaxAd ad)
			{
				MobiActivity activity = MobiActivity.getInstance();
				double revenue = ad.getRevenue();  // This is the ad revenue

				// Send ad revenue to Firebase
				FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

				// Each paid impression becomes one ad_impression event carrying the network name,
				// format label, unit id and the revenue value reported by the SDK.
				Bundle bundle = new Bundle();
				// PUT REQUIRED PARAMETERS
				bundle.putString("ad_platform", "appLovin");
				bundle.putString("ad_source", ad.getNetworkName());
				bundle.putString("ad_format", ad.getFormat().getLabel());
				bundle.putString("ad_unit_name", ad.getAdUnitId());
				bundle.putDouble("value", revenue);
				bundle.putString("currency", "USD");
				// All Ad revenue is to be sent in USD. Log the Ad Revenue event.
				mFirebaseAnalytics.logEvent("ad_impression", bundle);

				LogDebug("onAdRevenuePaid : " + revenue + " USD, network " + ad.getNetworkName() + ", format " + ad.getFormat().getLabel() + ", ad unit " + ad.getAdUnitId());
			}
		};

		try
		{
			AppLovinSdkSettings settings = new AppLovinSdkSettings(MobiActivity.getInstance());
			List<String> ad_unit_ids = new ArrayList<>();
			// Null or empty unit ids are left out. The same test later decides which ad objects
			// are built, so an omitted id leaves its field null.
			if (rewarded_ad_unit_id != null && !rewarded_ad_unit_id.isEmpty()) ad_unit_ids.add(rewarded_ad_unit_id);
			if (interstitial_ad_unit_id != null && !interstitial_ad_unit_id.isEmpty()) ad_unit_ids.add(interstitial_ad_unit_id);
			settings.setInitializationAdUnitIds(ad_unit_ids);

			AppLovinSdk sdk = AppLovinSdk.getInstance(settings, MobiActivity.getInstance());
			sdk.setMediationProvider("max");

			MobiActivity.LogMessageToCrashReporter("MobiMaxAdsMgr initializeSdk start");
			// Initialize the AppLovin SDK
			sdk.initializeSdk(new AppLovinSdk.SdkInitializationListener()
			{
				@Override
				public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
				{
					// AppLovin SDK is initialized, start loading ads
					MobiActivity.LogMessageToCrashReporter("MobiMaxAdsMgr initializeSdk done");

					// Ad objects are built only after the SDK is ready. Before this point
					// HasRewardedVideo, ShowRewardedVideo and ShowInterstitial see null and return
					// false.
					if (rewarded_ad_unit_id != null && !rewarded_ad_unit_id.isEmpty())
					{
						m_rewardedAd = MaxRewardedAd.getInstance(rewarded_ad_unit_id, MobiActivity.getInstance());
						m_rewardedAd.setListener(m_RewardedListener);

						if (m_AdRevenueListener != null) m_rewardedAd.setRevenueListener(m_AdRevenueListener);
					}

					if (interstitial_ad_unit_id != null && !interstitial_ad_unit_id.isEmpty())
					{
						m_interstitialAd = new MaxInterstitialAd(interstitial_ad_unit_id, MobiActivity.getInstance());
						m_interstitialAd.setListener(m_InterstitialListener);

						if (m_AdRevenueListener != null) m_interstitialAd.setRevenueListener(m_AdRevenueListener);
					}

					// The first loads start here. From then on the listeners reload after each
					// hide, display failure or failed load.
					ReloadAds();
				}
			});
		}
		catch(Exception e)
		{
			// A failure during SDK setup is only reported to the crash reporter. The ad fields
			// stay null and this method schedules no retry.
			MobiActivity.LogMessageToCrashReporter("MobiMaxAdsMgr InternalInitMaxAdsMgr exception : " + e);
		}
	}

	public void ShowMediationDebugger()
	{
		AppLovinSdk.getInstance(MobiActivity.getInstance()).showMediationDebugger();
	}

	/**
	 * Does nothing for a format whose ad object is still null, for example before initialization
	 * has finished.
	 */
	public void InternalReloadAds()
	{
		MobiActivity.LogMessageToCrashReporter("MobiMaxAdsMgr ReloadAds");

		if (m_interstitialAd != null) m_interstitialAd.loadAd();
		if (m_rewardedAd != null) m_rewardedAd.loadAd();
	}

	public void ReloadAds()
	{
		// Loads are started on a new background thread named MobiLoadAds. Debug builds log how
		// long issuing them took.
		Thread LoadThread = new Thread(new Runnable()
		{
			public void run()
			{
				final long LoadMill = System.currentTimeMillis();
				InternalReloadAds();
				final long StopMill = System.currentTimeMillis();
				LogDebug("ReloadAds diff: " + (StopMill - LoadMill));
			}
		});

		try
		{
			// A failure to rename the thread is only logged, and the thread still starts.
			LoadThread.setName("MobiLoadAds");
		}
		catch (Exception e)
		{
			if (MobiBuildConfig.DEBUG) Log.d(TAG, "Cannot change thread name");
		}
		LoadThread.start();
	}

	/**
	 * Returns true only when the rewarded object exists and the SDK reports an ad ready. It never
	 * starts a load itself.
	 */
	public boolean HasRewardedVideo()
	{
		if (m_rewardedAd == null)
		{
			LogDebug("HasRewardedVideo() no rewarded!!");
			return false;
		}

		if (m_rewardedAd.isReady())
		{
			return true;
		}

		return false;
	}

	public boolean ShowRewardedVideo()
	{
		if (m_rewardedAd == null)
		{
			LogDebug("ShowRewardedVideo() no rewarded!!");
			return false;
		}

		if (m_rewardedAd.isReady())
		{
			// Returning true only means showAd was called. Whether the ad actually displays is
			// reported later through onAdDisplayed or onAdDisplayFailed.
			m_rewardedAd.showAd();
			LogDebug("ShowRewardedVideo() Show ad");
			return true;
		}

		return false;
	}

	public boolean ShowInterstitial()
	{
		if (m_interstitialAd == null)
		{
			LogDebug("ShowInterstitial() no rewarded!!");
			return false;
		}

		if (m_interstitialAd.isReady())
		{
			// As with the rewarded ad, true only means showAd was called. The display, hide or
			// failure then arrives through the interstitial listener.
			m_interstitialAd.showAd();
			LogDebug("ShowInterstitial() Show ad");
			return true;
		}

		return false;
	}

	/**
	 * Declared native, so their bodies are bound at runtime through JNI. The listeners call them
	 * on each show, hide, display failure and reward.
	 */
	public static native void nativeOnInterstitialDidFailedToShown();
	public static native void nativeOnInterstitialDidHide();
	public static native void nativeOnInterstitialDidShow();

	public static native void nativeOnRewardedDidFailedToShow();
	public static native void nativeOnRewardedDidHide();
	public static native void nativeOnRewardedDidShow();

	public static native void nativeOnRewardUserForAd();
}
