/*
 * Connects a Google Play BillingClient as soon as it is built and receives its setup, purchase and
 * SKU-detail callbacks on itself. Each completed purchase becomes a tracking entry holding its
 * signature and JSON, and the in-app SkuDetails of those SKUs are then requested. When the reply
 * arrives, it fills every entry with the same SKU. An entry is usable only after both callbacks
 * have run.
 */
package net.evrabex.artemis.billing;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Play Billing client. Completed purchases are kept in m_TransactionTrackingDetailList,
 * with their SkuDetails once Play gives them, until MobiTrackerAppsFlyer.TrackEventBuy sends them.
 */
public class MobiGooglePlayBilling implements PurchasesUpdatedListener, SkuDetailsResponseListener, BillingClientStateListener
{
	private static final String TAG = "MobiGooglePlayBilling";

	/**
	 * isValid needs the signature, the JSON and the SkuDetails together; m_sku is used only to
	 * match the SkuDetails reply to its entries, and m_Tracked is never set in this class.
	 */
	public static class MobiBillingTransactionTrackingDetail
	{
		public String m_signatureData = null;
		public String m_originalJson = null;
		public SkuDetails m_skuDetails = null;
		public boolean m_Tracked = false;
		private String m_sku = null;

		public boolean isValid()
		{
			return m_signatureData != null && m_originalJson != null && m_skuDetails != null;
		}
	}

	/**
	 * Entries are appended in onPurchasesUpdated and completed in place by onSkuDetailsResponse;
	 * nothing in this class removes them.
	 */
	public ArrayList<MobiBillingTransactionTrackingDetail> m_TransactionTrackingDetailList = new ArrayList<>();

	private final BillingClient m_BillingClient;

	public MobiGooglePlayBilling(Context context)
	{
		// Setting this object as listener routes purchase results to onPurchasesUpdated.
		m_BillingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
		// The connection completes asynchronously in onBillingSetupFinished, which, like
		// onBillingServiceDisconnected, only logs.
		m_BillingClient.startConnection(this);
	}

	@Override
	public void onBillingSetupFinished(BillingResult billingResult)
	{
		Log.i(TAG, "onBillingSetupFinished " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
	}

	@Override
	public void onBillingServiceDisconnected()
	{
		Log.i(TAG, "onBillingServiceDisconnected");
	}

	/**
	 * Each purchased purchase gets a tracking entry, then the SkuDetails of their SKUs are asked for.
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
	{
		// A non-OK code or a null list is only logged, so no entry is made.
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null)
		{
			Log.i(TAG, "onPurchasesUpdated " + billingResult.getResponseCode());
			return;
		}

		ArrayList<String> skus = new ArrayList<>();
		for (Purchase purchase : purchases)
		{
			// Purchases in any other state, such as pending, get no entry and no SKU query.
			if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
				continue;

			MobiBillingTransactionTrackingDetail detail = new MobiBillingTransactionTrackingDetail();
			detail.m_signatureData = purchase.getSignature();
			detail.m_originalJson = purchase.getOriginalJson();
			// A purchase is matched to SkuDetails by its first SKU only.
			detail.m_sku = purchase.getSkus().get(0);
			m_TransactionTrackingDetailList.add(detail);
			// A SKU can repeat here when two purchases share it; the reply then fills both
			// entries.
			skus.add(detail.m_sku);
		}

		// A batch with nothing purchased sends no query.
		if (!skus.isEmpty())
		{
			SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(BillingClient.SkuType.INAPP).build();
			m_BillingClient.querySkuDetailsAsync(params, this);
		}
	}

	@Override
	public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
	{
		// The response code is not checked: any non-null list is applied.
		if (skuDetailsList == null)
		{
			Log.i(TAG, "onSkuDetailsResponse " + billingResult.getResponseCode() + ", no details");
			return;
		}

		for (SkuDetails skuDetails : skuDetailsList)
		{
			// Every entry with the SKU is filled, and an entry that already had details is
			// overwritten. With entries for gems and coins and details for gems only, coins stays
			// invalid.
			for (MobiBillingTransactionTrackingDetail detail : m_TransactionTrackingDetailList)
			{
				if (skuDetails.getSku().equals(detail.m_sku))
					detail.m_skuDetails = skuDetails;
			}
		}
	}
}
