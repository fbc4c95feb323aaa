/*
 * Initializes Firebase against the application instance and forwards named analytics events with
 * their bundle through FirebaseAnalytics, which is looked up from the current activity.
 */
package net.evrabex.artemis.tracker;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import net.evrabex.artemis.MobiActivity;
import net.evrabex.artemis.MobiApplication;
import net.evrabex.artemis.MobiBuildConfig;

public class MobiTrackerGoogle
	{
	public static void InitMobiTrackerGoogle()
	{
		// With no application instance Firebase is not initialized, and the only trace is an error
		// log.
		if(MobiApplication.getInstance() == null)
		{
		Log.e("MobiTrackerGoogle", "InitMobiTrackerGoogle with no context, failed");
		}
		else
		{
		FirebaseApp.initializeApp(MobiApplication.getInstance());
		if(MobiBuildConfig.DEBUG) Log.e("MobiTrackerGoogle", "InitMobiTrackerGoogle (java)");
		}
		}

		/**
		 * Needs a live activity as context; with none the event is dropped after an error log, and
		 * the name and bundle are passed on unchanged.
		 */
		public static void NotifyEvent(final String pEventName, final Bundle pBundle)
		{
		MobiActivity activity = MobiActivity.getInstance();
		if(activity == null)
			{
				Log.e("MobiTrackerGoogle", "NotifyEvent with no context, failed");
			}
		else
		{
			FirebaseAnalytics.getInstance(activity).logEvent(pEventName, pBundle);
		}
	}
}
