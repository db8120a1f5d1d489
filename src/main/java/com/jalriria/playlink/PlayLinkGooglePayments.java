/*
 * Links PlayLink's payment calls to Play billing. purchase() records the price by skuId, reports
 * an attempt and opens the billing flow. completePurchase() takes that price back out to report
 * completion. The price map is the only state the two calls share.
 */
package com.jalriria.playlink;

import android.content.Intent;

import com.jalriria.purchase.PurchaseHelper;

import java.util.HashMap;

import timber.log.Timber;

/**
 * PlayLinkPayments over Google Play billing (PurchaseHelper). A purchase is reported to PlayLink as
 * an attempt when its flow starts and as complete when completePurchase is called for its skuId.
 */
public class PlayLinkGooglePayments implements PlayLinkPayments
{
    private static String TAG = "PlayLink_Payments";

    // Price of each purchase started, by skuId, until it is completed.
    private final HashMap<String, Double> mPrices = new HashMap<>();

    @Override
    public boolean activate(boolean inAppPurchasesEnabled, boolean subscriptionInAppPurchases)
    {
        // Only one-time products are sold through Play billing, so subscriptions are not offered.
        Timber.tag(TAG).d("activate inApp = %b, subscriptions = %b", inAppPurchasesEnabled, subscriptionInAppPurchases);
        // False whenever in-app purchases are off, whatever billing support says; the subscription
        // flag never changes the result.
        return inAppPurchasesEnabled && PurchaseHelper.isPurchaseSupported();
    }

    @Override
    public void purchase(double price, String skuId)
    {
        // Starting the same skuId again before completion overwrites its price, so the single
        // completion reports the latest price.
        mPrices.put(skuId, price);
        // skuId fills both id parameters; the attempt is reported before the billing flow opens,
        // so an abandoned flow still counts as an attempt.
        PlayLinkTriggers.purchaseAttempt(skuId, skuId, price);
        PurchaseHelper.purchaseProduct(skuId);
    }

    @Override
    public void completePurchase(String skuId)
    {
        // Only a purchase started through purchase() is reported, once.
        Double price = mPrices.remove(skuId);
        if (price != null) {
            PlayLinkTriggers.purchaseComplete(skuId, skuId, price);
        }
    }

    @Override
    public void restorePurchases()
    {
        // Owned purchases not yet consumed reach native code again.
        PurchaseHelper.checkForNonVerifiedTransactionsAsync();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Play billing answers through GoogleBillingManager.onPurchasesUpdated, not activity results.
        Timber.tag(TAG).d("onActivityResult %d / %d", requestCode, resultCode);
    }
}
