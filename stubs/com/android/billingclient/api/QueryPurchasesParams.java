/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing, not served; see BillingClient).
 * The store has no catalogue and nothing is owned, so the request needs no content.
 */
package com.android.billingclient.api;

public class QueryPurchasesParams {
    private QueryPurchasesParams() {
    }

    /** newBuilder() */
    public static Builder b() {
        return new Builder();
    }

    public static class Builder {
        /** setProductType() */
        public Builder b(String type) {
            return this;
        }

        /** build() */
        public QueryPurchasesParams a() {
            return new QueryPurchasesParams();
        }
    }
}
