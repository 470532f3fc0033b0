/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing, not served; see BillingClient).
 */
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    final String token;

    private AcknowledgePurchaseParams(String token) {
        this.token = token;
    }

    /** newBuilder() */
    public static Builder b() {
        return new Builder();
    }

    public static class Builder {
        private String token;

        /** setPurchaseToken() */
        public Builder b(String token) {
            this.token = token;
            return this;
        }

        /** build() */
        public AcknowledgePurchaseParams a() {
            return new AcknowledgePurchaseParams(token);
        }
    }
}
