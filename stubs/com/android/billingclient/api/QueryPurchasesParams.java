/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing, not served; see BillingClient).
 */
package com.android.billingclient.api;

public class QueryPurchasesParams {
    final String type;

    private QueryPurchasesParams(String type) {
        this.type = type;
    }

    /** newBuilder() */
    public static Builder b() {
        return new Builder();
    }

    public static class Builder {
        private String type;

        /** setProductType() */
        public Builder b(String type) {
            this.type = type;
            return this;
        }

        /** build() */
        public QueryPurchasesParams a() {
            return new QueryPurchasesParams(type);
        }
    }
}
