/*
 * Builds the Flurry agent with a project API key and SDK logging off, but only when an application
 * instance exists; otherwise it logs an error.
 */
package net.evrabex.artemis.tracker;

import android.util.Log;

import com.flurry.android.FlurryAgent;

import net.evrabex.artemis.MobiApplication;
import net.evrabex.artemis.MobiBuildConfig;

public class MobiTrackerFlurry
	{
	public static void InitMobiTrackerFlurry(String pAPIKey)
	{
		if(MobiApplication.getInstance() == null)
		{
			Log.e("MobiTrackerFlurry", "InitMobiTrackerFlurry with no context, failed");
			}
		else
		{
			// Configure the FlurryAgent with the desired options and a Flurry project API key.
			new FlurryAgent.Builder()
					.withLogEnabled(false)
					.build(MobiApplication.getInstance(), pAPIKey);
			if(MobiBuildConfig.DEBUG) Log.e("MobiTrackerFlurry", "InitMobiTrackerFlurry(" + pAPIKey + " (java)");
			}
		}
	}
