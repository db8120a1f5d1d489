/*
 * Static facade that owns one GoogleBillingManager and the Activity used to launch purchase flows,
 * so the rest of the app reaches billing without holding a manager. init must run first. Every
 * other method checks isInitialized and, when it is false, only logs and returns a neutral value
 * (null or false). destroy resets the flag, so a later init builds a fresh manager and connection.
 */
package com.bridavo.purchase;

import android.app.Activity;

import com.android.billingclient.api.ProductDetails;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class PurchaseHelper {

	private static Activity mActivity;

	private static GoogleBillingManager mBillingManager;

	private static boolean isInitialized;

	public static void init(Activity activity) {
		if (!isInitialized) {
			Timber.tag("Purchase").d("Initializing PurchaseHelper");
			mActivity = activity;

			mBillingManager = new GoogleBillingManager();
			mBillingManager.init();

			isInitialized = true;
		} else {
			Timber.tag("Purchase").d("Trying to initialize PurchaseHelper when it's already initialized");
		}
	}

	public static void queryProductIds(String[] productIds) {
		Timber.tag("Purchase").d("PurchaseHelper::queryProductIds");
		if (isInitialized) {
			// The query is dropped, not queued, if the billing connection is not ready yet, so
			// callers must call again after setup.
			if (!mBillingManager.isPurchaseSupported()) {
				Timber.tag("Purchase").w("Query products while purchase not supported");
				return;
			}
			List<String> productIdList = new ArrayList<String>();

			// Duplicates are removed while keeping first-seen order, so [a, b, a] becomes [a, b].
			for (String productId : productIds) {
				if (!productIdList.contains(productId)) {
					productIdList.add(productId);
				}
			}

			mBillingManager.queryProducts(productIdList);
		} else {
			Timber.tag("Purchase").d("PurchaseHelper is not initialized");
		}
	}

	public static ProductDetails getProductDetails(String sku) {
		if (isInitialized) {
			return mBillingManager.getProductBySku(sku);
		} else {
			Timber.tag("Purchase").d("PurchaseHelper is not initialized");
			return null;
		}
	}

	public static boolean isPurchaseSupported() {
		if (isInitialized) {
			return mBillingManager.isPurchaseSupported();
		} else {
			Timber.tag("Purchase").d("PurchaseHelper is not initialized");
			return false;
		}
	}

	public static boolean isOfferValid(String offerId) {
		if (isInitialized) {
			return mBillingManager.isOfferValid(offerId);
		} else {
			Timber.tag("Purchase").d("PurchaseHelper is not initialized");
			return false;
		}
	}

	public static void purchaseProduct(String productId) {
		if (isInitialized) {
			mBillingManager.purchaseProduct(mActivity, productId);
		} else {
			Timber.tag("Purchase").d("PurchaseHelper is not initialized");
		}
	}

	public static void consumePurchase(String token) {
		Timber.d("consumeProduct %s", token);

		if (isInitialized) {
			mBillingManager.consumePurchase(token);
		} else {
			Timber.tag("Purchase").d("PurchaseHelper is not initialized");
		}
	}

	public static void checkForNonVerifiedTransactionsAsync() {
		if (isInitialized) {
			mBillingManager.checkForNonVerifiedTransactions();
		} else {
			Timber.tag("Purchase").d("PurchaseHelper is not initialized");
		}
	}

	/**
	 * Returns the version constant compiled in from the Play services library, not a version read
	 * from the device.
	 */
	public static String getPlayServicesVersion() {
		return Integer.toString(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
	}

	public static void destroy() {
		if (isInitialized) {
			// Clearing the flag and references lets a later init create a new manager, because a
			// closed BillingClient connection is not reused.
			isInitialized = false;

			mBillingManager.destroy();
			mBillingManager = null;

			mActivity = null;
		} else {
			Timber.tag("Purchase").d("PurchaseHelper is not initialized");
		}
	}
}
