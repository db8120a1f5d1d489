// Stand-in for Play Billing's Purchase (not served): one product bought in a flow, with a fresh
// token, an order id once purchased, its JSON and a digest of the JSON as signature.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String productId;
    private final int state;
    private final String token = UUID.randomUUID().toString();
    private final String orderId;
    private final String json;

    Purchase(String packageName, String productId, int state, int order) {
        this.productId = productId;
        this.state = state;
        orderId = state == PurchaseState.PURCHASED ? String.format(Locale.US, "GPA.%04d", order) : "";
        json = String.format(Locale.US, "{\"orderId\":\"%s\",\"packageName\":\"%s\",\"productId\":\"%s\",\"purchaseState\":%d,\"purchaseToken\":\"%s\"}",
                orderId, packageName, productId, state, token);
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public int getPurchaseState() {
        return state;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return token;
    }

    public String getOriginalJson() {
        return json;
    }

    public String getSignature() {
        // The real signature is a Base64 RSA signature that checks against the app's public key;
        // this one checks against nothing.
        return UUID.nameUUIDFromBytes(json.getBytes()).toString();
    }
}
