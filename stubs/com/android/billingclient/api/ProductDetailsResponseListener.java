// Stand-in for Play Billing's ProductDetailsResponseListener (not served).
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult productDetailsResult);
}
