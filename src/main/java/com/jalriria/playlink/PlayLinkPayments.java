/*
 * Contract for a PlayLink payment backend: activation with purchase flags, purchasing and
 * completing by SKU, restoring purchases and handling activity results.
 */
package com.jalriria.playlink;

import android.content.Intent;

public interface PlayLinkPayments
{
    boolean activate(boolean inAppPurchasesEnabled, boolean subscriptionInAppPurchases);

    void purchase(double price, String skuId);

    void completePurchase(String skuId);

    void restorePurchases();

    void onActivityResult(int requestCode, int resultCode, Intent intent);
}
