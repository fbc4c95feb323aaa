/*
 * Keeps a process-wide handle to the application object. On API 14 and later it also watches every
 * activity's lifecycle to learn when the app leaves the foreground. onCreate stores the instance
 * and registers the callbacks object, and the native-backed activity is handed over later through
 * AttachMobiActivity. The callbacks keep a running count and forward resume and pause to an
 * optional static listener. When the count falls to zero they tell the attached activity to run
 * its native stop, and getInstance returns null until onCreate has run.
 */
package net.evrabex.artemis;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

public class MobiApplication extends MultiDexApplication
{
	/**
	 * Set at the end of onCreate. The lifecycle callbacks read it to reach the attached activity.
	 */
	private static MobiApplication mInstance;

	public static final String MOBI_SHARED_PREFS_FILENAME = "mobi_shared_pref";

	public static final boolean PRE_ICS = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	public static final boolean POST_ICS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

	/**
	 * Written only by AttachMobiActivity. While it is null, the zero-count stop step only logs.
	 */
	private MobiActivity m_MobiActivity = null;

	private static Class< ? extends Activity> m_activityClass = null;

	public interface MobiActivityLifecycleListener
	{
		void onActivityResumed(Activity activity);
		void onActivityPaused(Activity activity);
	}

	protected static MobiActivityLifecycleListener m_ActivityLifecycleListener = null;

	public void AttachMobiActivity(MobiActivity ma)
	{
		if (m_MobiActivity != null && MobiBuildConfig.DEBUG)
			Log.e("MobiApplication", "AttachMobiActivity: activity already attached!");

		m_MobiActivity = ma;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Registration happens only while no instance is stored, so a second onCreate in the same
		// process does not add a second counting callbacks object.
		if (mInstance == null)
		{
			if (POST_ICS)
			{
				registerActivityLifecycleCallbacks(new MobiActivityLifecycleCallbacks());
			}
		}

		mInstance = this;
	}

	public boolean HasMobiActivityLifecycleCallbacks() {
		return POST_ICS;
	}

	protected static void setActivityClass(Class<? extends Activity> activityClass) {
		m_activityClass = activityClass;
	}

	/**
	 * Falls back to MobiActivity.class, with an error log, when setActivityClass has never been
	 * called.
	 */
	public static Class<? extends Activity> getActivityClass() {
		if (m_activityClass != null)
			return m_activityClass;
		Log.e("MobiApplication", "no activity class!!!!");
		return MobiActivity.class;
	}

	public static MobiApplication getInstance()
	{
		if (mInstance == null)
		{
			Log.e("MobiApplication", "MobiApplication instance is null!!");
		}
		return mInstance;
	}

	public static void SetActivityLifecycleListener(MobiActivityLifecycleListener listener) {
		m_ActivityLifecycleListener = listener;
	}

	private static final class MobiActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks
	{
		/**
		 * Each activity adds one on start and one on resume, and removes one on pause and one on
		 * stop. With one activity the sequence is started 1, resumed 2, paused 1, stopped 0, so
		 * the native stop fires only once the last activity is both paused and stopped.
		 */
		int m_ActiveActivityCount = 0;
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			Log.i("MobiApplication", "onActivityCreated:" + activity.getLocalClassName());
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			if (MobiBuildConfig.DEBUG) {
				Log.i("MobiApplication", "onActivityDestroyed:" + activity.getLocalClassName());
			}
		}

		@Override
		public void onActivityPaused(Activity activity) {
			--m_ActiveActivityCount;
			if (MobiBuildConfig.DEBUG) {
				Log.i("MobiApplication", "onActivityPaused:" + activity.getLocalClassName() + " active activity count: " + m_ActiveActivityCount);
			}

			// The listener is static and can be set or replaced at any time through
			// SetActivityLifecycleListener. While it is null, nothing is forwarded.
			if (m_ActivityLifecycleListener != null) {
				m_ActivityLifecycleListener.onActivityPaused(activity);
			}
		}

		@Override
		public void onActivityResumed(Activity activity) {
			++m_ActiveActivityCount;

			if (MobiBuildConfig.DEBUG) {
				Log.i("MobiApplication", "onActivityResumed:" + activity.getLocalClassName() + " active activity count: " + m_ActiveActivityCount);
			}

			if (m_ActivityLifecycleListener != null) {
				m_ActivityLifecycleListener.onActivityResumed(activity);
			}
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			if (MobiBuildConfig.DEBUG) {
				Log.i("MobiApplication", "onActivitySaveInstanceState:" + activity.getLocalClassName());
			}
		}

		@Override
		public void onActivityStarted(Activity activity) {
			++m_ActiveActivityCount;
			Log.i("MobiApplication", "onActivityStarted:" + activity.getLocalClassName() + " active activity count: " + m_ActiveActivityCount);
		}

		@Override
		public void onActivityStopped(Activity activity) {
			--m_ActiveActivityCount;
			if (MobiBuildConfig.DEBUG) {
				Log.i("MobiApplication", "onActivityStopped:" + activity.getLocalClassName() + " active activity count: " + m_ActiveActivityCount);
			}

			if (m_ActiveActivityCount == 0)
			{
				if (MobiBuildConfig.DEBUG) Log.e("MobiApplication", "onActivityStopped No more active activity! ZombieTsunami is really stopped");
				// The attached activity is reached through the stored application instance. If
				// none was ever attached, reaching zero only logs.
				if (MobiApplication.getInstance().m_MobiActivity != null)
				{
					MobiApplication.getInstance().m_MobiActivity.CallNativeOnStop();
				}
			}
		}
	}
}
