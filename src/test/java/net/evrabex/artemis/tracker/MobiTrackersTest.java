/*
 * Checks the AppsFlyer, Flurry and Google trackers through the lines their SDK calls log under
 * tags such as "AppsFlyerLib", "FirebaseApp" and "FirebaseAnalytics". It also follows a purchase
 * from MobiGooglePlayBilling to TrackEventBuy with a real RSA signature, and checks the error
 * lines logged when no application or activity is available.
 */
package net.evrabex.artemis.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

import net.evrabex.artemis.ArtemisTestCase;
import net.evrabex.artemis.MobiActivity;
import net.evrabex.artemis.MobiApplication;
import net.evrabex.artemis.billing.MobiGooglePlayBilling;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MobiTrackersTest extends ArtemisTestCase
{
	/** Where the game's activity would stand: it supplies the IAB public key. */
	public static class GameActivity extends MobiActivity
	{
		/**
		 * Static because Robolectric, not the test, creates the activity; it must be set before
		 * buildActivity.
		 */
		static String s_PublicKey;

		@Override
		public String getIabPublicKey()
		{
			return s_PublicKey;
		}
	}

	@Test
	public void trackersStartWithTheApplication()
	{
		MobiTrackerAppsFlyer.InitMobiTrackerAppsFlyer("dev-key");
		MobiTrackerFlurry.InitMobiTrackerFlurry("flurry-key");
		MobiTrackerGoogle.InitMobiTrackerGoogle();

		// AppsFlyer is started for this app's package, after init and before debug logging.
		assertEquals(List.of("init dev-key", "start dev-key for net.evrabex.artemis", "setDebugLog true"), logs("AppsFlyerLib"));
		assertTrue(logs("MobiTrackerFlurry").contains("InitMobiTrackerFlurry(flurry-key (java)"));
		assertEquals(List.of("initializeApp net.evrabex.artemis"), logs("FirebaseApp"));
	}

	@Test
	public void completedPurchasesWithSkuDetailsAreSentToAppsFlyer() throws Exception
	{
		// A fresh RSA pair; its X.509 public key is Base64-encoded into the form of a Play IAB
		// key.
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		GameActivity.s_PublicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
		MobiGooglePlayBilling billing = Robolectric.buildActivity(GameActivity.class).setup().get().m_GooglePlayBilling;
		String gems = "{\"orderId\":\"GPA.1\",\"productId\":\"gems\",\"purchaseState\":0,\"purchaseToken\":\"t1\"}";
		String coins = "{\"orderId\":\"GPA.2\",\"productId\":\"coins\",\"purchaseState\":0,\"purchaseToken\":\"t2\"}";
		String pending = "{\"orderId\":\"GPA.3\",\"productId\":\"gems\",\"purchaseState\":4,\"purchaseToken\":\"t3\"}";
		// SHA1withRSA over the exact JSON bytes; only gems gets a signature that verifies.
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(gems.getBytes(StandardCharsets.UTF_8));
		String signature = Base64.getEncoder().encodeToString(signer.sign());
		BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();

		// The pending purchase is dropped, so only gems and coins become entries.
		billing.onPurchasesUpdated(ok, List.of(new Purchase(gems, signature), new Purchase(coins, "coins-signature"), new Purchase(pending, "pending-signature")));
		// Details come back for gems only, so the coins entry stays invalid.
		billing.onSkuDetailsResponse(ok, List.of(new SkuDetails("{\"productId\":\"gems\",\"type\":\"inapp\",\"price\":\"$0.99\",\"price_currency_code\":\"USD\"}")));
		MobiTrackerAppsFlyer.TrackEventBuy();

		// Only gems is sent, with the price and currency taken from its SkuDetails.
		assertEquals(List.of("validateAndLogInAppPurchase $0.99 USD signature " + signature + " data " + gems), logs("AppsFlyerLib"));
		assertTrue(logs("MobiTrackerAppsFlyer").contains("AppsFlyer Purchase validated successfully"));
		// The sent gems entry is gone, and coins, which has no SkuDetails, remains.
		assertEquals(1, billing.m_TransactionTrackingDetailList.size());
		assertEquals(coins, billing.m_TransactionTrackingDetailList.get(0).m_originalJson);
	}

	@Test
	public void notifyEventLogsToFirebase()
	{
		Robolectric.buildActivity(MobiActivity.class).setup();
		Bundle params = new Bundle();
		params.putInt("level", 3);

		MobiTrackerGoogle.NotifyEvent("level_up", params);

		assertEquals(List.of("level_up level=3"), logs("FirebaseAnalytics"));
	}

	@Test
	public void trackersLogAnErrorWithoutApplicationOrActivity() throws Exception
	{
		// With no application each call logs a failure and never reaches the SDKs.
		setStatic(MobiApplication.class, "mInstance", null);

		MobiTrackerAppsFlyer.InitMobiTrackerAppsFlyer("dev-key");
		MobiTrackerFlurry.InitMobiTrackerFlurry("flurry-key");
		MobiTrackerGoogle.InitMobiTrackerGoogle();
		MobiTrackerAppsFlyer.TrackEventBuy();
		MobiTrackerGoogle.NotifyEvent("level_up", new Bundle());

		// No activity was started in this test, so TrackEventBuy reports a null activity.
		assertEquals(List.of("InitMobiTrackerAppsFlyer with no context, failed", "TrackEventBuy error, activity is null"), logs("MobiTrackerAppsFlyer"));
		assertEquals(List.of("InitMobiTrackerFlurry with no context, failed"), logs("MobiTrackerFlurry"));
		assertEquals(List.of("InitMobiTrackerGoogle with no context, failed", "NotifyEvent with no context, failed"), logs("MobiTrackerGoogle"));
		assertTrue(logs("AppsFlyerLib").isEmpty());
		assertTrue(logs("FirebaseAnalytics").isEmpty());
	}
}
