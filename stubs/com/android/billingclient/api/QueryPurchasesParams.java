// Stand-in for Play Billing's QueryPurchasesParams (not served): the product type of owned purchases to list.
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    String type;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final QueryPurchasesParams p = new QueryPurchasesParams();

        public Builder setProductType(String type) {
            p.type = type;
            return this;
        }

        /**
         * A missing type passes here; the real builder throws.
         */
        public QueryPurchasesParams build() {
            return p;
        }
    }
}
