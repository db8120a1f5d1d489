// Stand-in for Play Billing's ConsumeParams (not served): the purchase token to consume.
package com.android.billingclient.api;

public final class ConsumeParams {
    String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final ConsumeParams p = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) {
            p.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * A missing token passes here, while the real builder throws.
         */
        public ConsumeParams build() {
            return p;
        }
    }
}
