/*
 * Static entry point that owns the activity and both billing managers, creating them once in init
 * and releasing them in destroy. Every other method forwards to the matching manager while
 * initialized, passing the stored activity where the call needs one. Before init or after destroy,
 * each of these methods only logs, then returns nothing, null or false. getPlayServicesVersion is
 * the exception: it reads a library constant and works without init.
 */
package com.jalriria.purchase;

import android.app.Activity;

import com.android.billingclient.api.ProductDetails;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class PurchaseHelper {

    private static boolean isInitialized;
    /**
     * The activity is the one passed to the first init and is held until destroy.
     */
    private static Activity mActivity;
    private static GoogleBillingManager mBillingManager;
    private static GoogleECLBillingManager mEclBillingManager;

    public static void init(final Activity activity) {
        // A second init is ignored, so a new activity can only replace mActivity after destroy.
        if (isInitialized) {
            Timber.tag("Purchase").d("Trying to initialize PurchaseHelper when it's already initialized");
            return;
        }
        Timber.tag("Purchase").d("Initializing PurchaseHelper");
        mActivity = activity;
        mBillingManager = new GoogleBillingManager();
        mBillingManager.init();
        mEclBillingManager = new GoogleECLBillingManager();
        mEclBillingManager.init();
        isInitialized = true;
    }

    public static void queryProductIds(final String[] ids) {
        Timber.tag("Purchase").d("PurchaseHelper::queryProductIds");
        if (!isInitialized) {
            Timber.tag("Purchase").d("PurchaseHelper is not initialized");
            return;
        }
        // When the client is not yet connected, the request is dropped here and onProductsResponse
        // is never called.
        if (!mBillingManager.isPurchaseSupported()) {
            Timber.tag("Purchase").w("Query products while purchase not supported");
            return;
        }
        // ids must not be null. Duplicates are dropped while first-seen order is kept; for
        // example, [a, b, a] becomes [a, b].
        final List<String> idsList = new ArrayList<>();
        for (String id : ids) {
            if (!idsList.contains(id)) {
                idsList.add(id);
            }
        }
        mBillingManager.queryProducts(idsList);
    }

    public static ProductDetails getProductDetails(final String id) {
        if (!isInitialized) {
            Timber.tag("Purchase").d("PurchaseHelper is not initialized");
            return null;
        }
        return mBillingManager.getProductBySku(id);
    }

    public static boolean isPurchaseSupported() {
        if (!isInitialized) {
            Timber.tag("Purchase").d("PurchaseHelper is not initialized");
            return false;
        }
        return mBillingManager.isPurchaseSupported();
    }

    public static boolean isOfferValid(final String offerId) {
        if (!isInitialized) {
            Timber.tag("Purchase").d("PurchaseHelper is not initialized");
            return false;
        }
        return mBillingManager.isOfferValid(offerId);
    }

    public static void purchaseProduct(final String productId) {
        if (!isInitialized) {
            Timber.tag("Purchase").d("PurchaseHelper is not initialized");
            return;
        }
        mBillingManager.purchaseProduct(mActivity, productId);
    }

    public static void consumePurchase(final String purchaseToken) {
        Timber.d("consumeProduct %s", purchaseToken);
        if (!isInitialized) {
            Timber.tag("Purchase").d("PurchaseHelper is not initialized");
            return;
        }
        mBillingManager.consumePurchase(purchaseToken);
    }

    public static void checkForNonVerifiedTransactionsAsync() {
        if (!isInitialized) {
            Timber.tag("Purchase").d("PurchaseHelper is not initialized");
            return;
        }
        mBillingManager.checkForNonVerifiedTransactions();
    }

    public static String getPlayServicesVersion() {
        return Integer.toString(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
    }

    public static void checkExternalLinkEligibility() {
        if (!isInitialized) {
            Timber.tag("Purchase").d("PurchaseHelper is not initialized");
            return;
        }
        mEclBillingManager.checkExternalLinkEligibility();
    }

    public static boolean isEclEligible() {
        if (!isInitialized) {
            Timber.tag("Purchase").d("PurchaseHelper is not initialized");
            return false;
        }
        return mEclBillingManager.isEligible();
    }

    public static void getExternalTransactionToken() {
        if (!isInitialized) {
            Timber.tag("Purchase").d("PurchaseHelper is not initialized");
            return;
        }
        mEclBillingManager.getExternalTransactionToken();
    }

    public static void launchExternalLink(final String checkoutUrl) {
        if (!isInitialized) {
            Timber.tag("Purchase").d("PurchaseHelper is not initialized");
            return;
        }
        mEclBillingManager.launchExternalLink(mActivity, checkoutUrl);
    }

    /**
     * Clears the flag before releasing the managers, so init can later run again with a new
     * activity and fresh clients.
     */
    public static void destroy() {
        if (!isInitialized) {
            Timber.tag("Purchase").d("PurchaseHelper is not initialized");
            return;
        }
        isInitialized = false;
        mBillingManager.destroy();
        mBillingManager = null;
        mEclBillingManager.destroy();
        mEclBillingManager = null;
        mActivity = null;
    }
}
