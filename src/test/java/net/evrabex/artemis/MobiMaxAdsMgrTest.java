/*
 * Checks MobiMaxAdsMgr against the AppLovin MAX classes on the test classpath. Ad loads are
 * counted from "MobiCrashReporter" lines, native callbacks from "ArtemisNative" lines and SDK
 * calls from "AppLovinSdk" lines. Loads finish only while the main looper runs, so tests use
 * idleUntil until the count they expect appears. Every test starts a MobiActivity before the
 * manager is created.
 */
package net.evrabex.artemis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class MobiMaxAdsMgrTest extends ArtemisTestCase
{
	private MobiMaxAdsMgr m_Mgr;

	@Before
	public void startActivity()
	{
		Robolectric.buildActivity(MobiActivity.class).setup();
		// CreateInstance keeps a single instance in m_instance, as the first assertion shows.
		m_Mgr = MobiMaxAdsMgr.CreateInstance();
	}

	private void initAndLoad() throws Exception
	{
		// The first id is the rewarded unit and the second the interstitial.
		m_Mgr.InitMaxAdsMgr("rewarded-id", "inter-id");
		idleUntil(() -> loads("REWARD") == 1 && loads("INTER") == 1);
	}

	@Test
	public void initCreatesAndLoadsTheAdsOfNonEmptyIds() throws Exception
	{
		assertSame(m_Mgr, MobiMaxAdsMgr.CreateInstance());
		initAndLoad();
		assertTrue(logs("AppLovinSdk").contains("initializeSdk (max) ad units [rewarded-id, inter-id]"));

		// Clearing m_instance makes CreateInstance build a new manager instead of returning m_Mgr.
		MobiMaxAdsMgr.m_instance = null;
		MobiMaxAdsMgr rewardedOnly = MobiMaxAdsMgr.CreateInstance();
		// With one id only the rewarded ad exists, so ShowInterstitial has nothing to show.
		rewardedOnly.InitMaxAdsMgr("rewarded-only");
		idleUntil(rewardedOnly::HasRewardedVideo);
		assertFalse(rewardedOnly.ShowInterstitial());

		MobiMaxAdsMgr.m_instance = null;
		MobiMaxAdsMgr interstitialOnly = MobiMaxAdsMgr.CreateInstance();
		// An empty rewarded id is skipped: no rewarded ad is made and only the interstitial id
		// reaches initializeSdk. The INTER count becomes 2 because the first manager's log lines
		// remain.
		interstitialOnly.InitMaxAdsMgr("", "inter-only");
		idleUntil(() -> loads("INTER") == 2);
		assertTrue(logs("AppLovinSdk").contains("initializeSdk (max) ad units [inter-only]"));
		assertNull(interstitialOnly.m_rewardedAd);
	}

	@Test
	public void rewardedAdShownRewardsAndLoadsTheNext() throws Exception
	{
		initAndLoad();

		// Showing uses up the loaded ad: HasRewardedVideo stays false until the next load
		// finishes.
		assertTrue(m_Mgr.ShowRewardedVideo());
		assertFalse(m_Mgr.HasRewardedVideo());
		idleUntil(m_Mgr::HasRewardedVideo);

		assertEquals(List.of("nativeOnRewardedDidShow", "nativeOnRewardUserForAd", "nativeOnRewardedDidHide"), logs("ArtemisNative"));
	}

	@Test
	public void interstitialShownLoadsTheNext() throws Exception
	{
		initAndLoad();

		assertTrue(m_Mgr.ShowInterstitial());
		// A second show before the reload fails.
		assertFalse(m_Mgr.ShowInterstitial());
		idleUntil(() -> loads("INTER") == 2);

		assertEquals(List.of("nativeOnInterstitialDidShow", "nativeOnInterstitialDidHide"), logs("ArtemisNative"));
	}

	@Test
	public void displayFailuresReachNativeCodeAndReload() throws Exception
	{
		initAndLoad();

		// The listeners are called directly to fake display failures; each one reaches its own
		// native callback and starts a new load.
		m_Mgr.m_RewardedListener.onAdDisplayFailed(new MaxAd("rewarded-id", MaxAdFormat.REWARDED), new MaxError("no fill"));
		m_Mgr.m_InterstitialListener.onAdDisplayFailed(new MaxAd("inter-id", MaxAdFormat.INTERSTITIAL), new MaxError("no fill"));
		idleUntil(() -> loads("REWARD") == 2 && loads("INTER") == 2);

		assertEquals(List.of("nativeOnRewardedDidFailedToShow", "nativeOnInterstitialDidFailedToShown"), logs("ArtemisNative"));
	}

	@Test
	public void loadFailuresAreRetriedAfterGrowingDelays() throws Exception
	{
		initAndLoad();

		assertRetryDelays(m_Mgr.m_RewardedListener);
		assertRetryDelays(m_Mgr.m_InterstitialListener);
	}

	private static void assertRetryDelays(MaxAdListener listener)
	{
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Each failure doubles the retry delay from 2 s up to a cap of 64 s, so the seventh
		// failure is still 64 s. The delay is the time of the last scheduled task minus the
		// current uptime.
		for (long seconds : new long[] {2, 4, 8, 16, 32, 64, 64})
		{
			listener.onAdLoadFailed("ad-id", new MaxError("no fill"));
			assertEquals(seconds * 1000, looper.getLastScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
		}
		// The retries load the ad, and a load starts the delays again from 2 s.
		looper.idleFor(Duration.ofSeconds(64));
		listener.onAdLoadFailed("ad-id", new MaxError("no fill"));
		assertEquals(2000, looper.getLastScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
		// Running the retry that is due leaves no pending task behind for the next listener's
		// check.
		looper.idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void adRevenueIsLoggedToFirebase()
	{
		m_Mgr.InitMaxAdsMgr("rewarded-id", "inter-id");

		// The revenue is sent to Firebase as one ad_impression event with format, unit, currency
		// and value.
		m_Mgr.m_AdRevenueListener.onAdRevenuePaid(new MaxAd("inter-id", MaxAdFormat.INTERSTITIAL));

		assertEquals(List.of("ad_impression ad_format=INTER ad_platform=appLovin ad_source=AppLovin stand-in ad_unit_name=inter-id currency=USD value=0.0"), logs("FirebaseAnalytics"));
	}

	@Test
	public void nothingIsShownBeforeInit()
	{
		// Before InitMaxAdsMgr no ad exists, so each call returns false.
		assertFalse(m_Mgr.HasRewardedVideo());
		assertFalse(m_Mgr.ShowRewardedVideo());
		assertFalse(m_Mgr.ShowInterstitial());
	}

	@Test
	public void mediationDebuggerAndReloadOnMobiLoadAds() throws Exception
	{
		final String[] loadThread = new String[1];
		// The subclass is built directly, not through CreateInstance, and records the thread that
		// InternalReloadAds runs on.
		MobiMaxAdsMgr mgr = new MobiMaxAdsMgr()
		{
			@Override
			public void InternalReloadAds()
			{
				loadThread[0] = Thread.currentThread().getName();
				super.InternalReloadAds();
			}
		};
		mgr.InitMaxAdsMgr("rewarded-id");
		idleUntil(mgr::HasRewardedVideo);
		// Loads run on the thread named "MobiLoadAds", not on the test thread.
		assertEquals("MobiLoadAds", loadThread[0]);

		mgr.ShowMediationDebugger();
		assertTrue(logs("AppLovinSdk").contains("showMediationDebugger: the mediation debugger would open here"));
	}

	private static int loads(String kind)
	{
		// Counts exact log lines, so each finished load of that kind adds one.
		return Collections.frequency(logs("MobiCrashReporter"), "MobiMaxAdsMgr " + kind + " onAdLoaded (network : AppLovin stand-in)");
	}
}
