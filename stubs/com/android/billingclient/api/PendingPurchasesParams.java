/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing, not served; see BillingClient).
 * The store has no catalogue and nothing is owned, so the request needs no content.
 */
package com.android.billingclient.api;

public class PendingPurchasesParams {
    private PendingPurchasesParams() {
    }

    /** newBuilder() */
    public static Builder c() {
        return new Builder();
    }

    public static class Builder {
        /** enableOneTimeProducts() */
        public Builder b() {
            return this;
        }

        /** enablePrepaidPlans() */
        public Builder c() {
            return this;
        }

        /** build() */
        public PendingPurchasesParams a() {
            return new PendingPurchasesParams();
        }
    }
}
