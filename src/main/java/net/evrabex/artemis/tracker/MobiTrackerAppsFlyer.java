/*
 * Starts the AppsFlyer SDK with the application context and reports completed purchases gathered
 * by the billing module. TrackEventBuy sends each valid, not yet tracked entry of the billing
 * object's shared list for validation and logging, marks it tracked, then removes every tracked
 * entry from that list.
 */
package net.evrabex.artemis.tracker;

import android.util.Log;

import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;

import java.util.ArrayList;
import java.util.Iterator;

import net.evrabex.artemis.MobiActivity;
import net.evrabex.artemis.MobiApplication;
import net.evrabex.artemis.MobiBuildConfig;
import net.evrabex.artemis.billing.MobiGooglePlayBilling;

public class MobiTrackerAppsFlyer
	{
	public static void InitMobiTrackerAppsFlyer(String pAppsFlyerID)
	{
		// Without an application instance only an error is logged and the SDK is neither
		// initialized nor started.
		if(MobiApplication.getInstance() == null)
		{
			Log.e("MobiTrackerAppsFlyer", "InitMobiTrackerAppsFlyer with no context, failed");
			}
		else
		{
			AppsFlyerLib.getInstance().init(pAppsFlyerID, null, MobiApplication.getInstance());
			AppsFlyerLib.getInstance().start(MobiApplication.getInstance());
			if(MobiBuildConfig.DEBUG) AppsFlyerLib.getInstance().setDebugLog(true);
			if(MobiBuildConfig.DEBUG) Log.e("MobiTrackerAppsFlyer", "InitMobiTrackerAppsFlyer(" + pAppsFlyerID + " (java)");
			}
		}

	public static void TrackEventBuy()
	{
		MobiActivity activity = MobiActivity.getInstance();
		if(activity == null)
		{
			Log.e("MobiTrackerAppsFlyer", "TrackEventBuy error, activity is null");
			}
		else
		{
			if(MobiBuildConfig.DEBUG) Log.i("MobiTrackerAppsFlyer", "TrackEventBuy() (java)");

			// The billing object owns this list; it is read and shrunk in place here without any
			// lock.
			ArrayList<MobiGooglePlayBilling.MobiBillingTransactionTrackingDetail> trackingList = activity.m_GooglePlayBilling.m_TransactionTrackingDetailList;
			// Track all purchases in the list
			for(MobiGooglePlayBilling.MobiBillingTransactionTrackingDetail tracking : trackingList)
			{
				// An entry is marked tracked even when getInstance returns null, so it is then
				// removed without having been sent.
				if(tracking.isValid() && !tracking.m_Tracked)
				{

					AppsFlyerLib appsflyer = AppsFlyerLib.getInstance();
					if(appsflyer != null)
					{
						// A fresh listener is registered for every purchase just before its
						// validation call; its callbacks only write to the log.
						appsflyer.registerValidatorListener(activity.getApplicationContext(), new AppsFlyerInAppPurchaseValidatorListener()
						{
							public void onValidateInApp()
							{
								Log.d("MobiTrackerAppsFlyer", "AppsFlyer Purchase validated successfully");
							}

							public void onValidateInAppFailure(String error)
							{
								Log.d("MobiTrackerAppsFlyer", "AppsFlyer  onValidateInAppFailure called: " + error);
							}
						});
						AppsFlyerLib.getInstance().validateAndLogInAppPurchase(activity.getApplicationContext(), activity.getIabPublicKey(), tracking.m_signatureData, tracking.m_originalJson, tracking.m_skuDetails.getPrice(), tracking.m_skuDetails.getPriceCurrencyCode(), null);
					}
					tracking.m_Tracked = true;
				}
			}
			// Remove the tracked
			Iterator<MobiGooglePlayBilling.MobiBillingTransactionTrackingDetail> iterator = trackingList.iterator();
			while(iterator.hasNext())
			{
				if(iterator.next().m_Tracked)
				{
					iterator.remove();
				}
			}
		}
	}
}
