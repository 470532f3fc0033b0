/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing, not served; see BillingClient).
 * Which pending purchases the app accepts: one-time products, prepaid plans.
 */
package com.android.billingclient.api;

public class PendingPurchasesParams {
    final boolean oneTime;
    final boolean prepaid;

    private PendingPurchasesParams(boolean oneTime, boolean prepaid) {
        this.oneTime = oneTime;
        this.prepaid = prepaid;
    }

    /** newBuilder() */
    public static Builder c() {
        return new Builder();
    }

    public static class Builder {
        private boolean oneTime;
        private boolean prepaid;

        /** enableOneTimeProducts() */
        public Builder b() {
            oneTime = true;
            return this;
        }

        /** enablePrepaidPlans() */
        public Builder c() {
            prepaid = true;
            return this;
        }

        /** build() */
        public PendingPurchasesParams a() {
            return new PendingPurchasesParams(oneTime, prepaid);
        }
    }
}
