/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing, not served; see BillingClient).
 * The store has no catalogue and nothing is owned, so the request needs no content.
 */
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
    private BillingFlowParams() {
    }

    /** newBuilder() */
    public static Builder b() {
        return new Builder();
    }

    public static class Builder {
        /** setProductDetailsParamsList() */
        public Builder b(List<ProductDetailsParams> products) {
            return this;
        }

        /** build() */
        public BillingFlowParams a() {
            return new BillingFlowParams();
        }
    }

    public static class ProductDetailsParams {
        private ProductDetailsParams() {
        }

        /** newBuilder() */
        public static Builder b() {
            return new Builder();
        }

        public static class Builder {
            public Builder setProductDetails(ProductDetails details) {
                return this;
            }

            /** setOfferToken() */
            public Builder b(String offerToken) {
                return this;
            }

            /** build() */
            public ProductDetailsParams a() {
                return new ProductDetailsParams();
            }
        }
    }
}
