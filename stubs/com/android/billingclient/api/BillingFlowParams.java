/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing, not served; see BillingClient).
 */
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
    final List<ProductDetailsParams> products;

    private BillingFlowParams(List<ProductDetailsParams> products) {
        this.products = products;
    }

    /** newBuilder() */
    public static Builder b() {
        return new Builder();
    }

    public static class Builder {
        private List<ProductDetailsParams> products;

        /** setProductDetailsParamsList() */
        public Builder b(List<ProductDetailsParams> products) {
            this.products = products;
            return this;
        }

        /** build() */
        public BillingFlowParams a() {
            return new BillingFlowParams(products);
        }
    }

    public static class ProductDetailsParams {
        final ProductDetails details;
        final String offerToken;

        private ProductDetailsParams(ProductDetails details, String offerToken) {
            this.details = details;
            this.offerToken = offerToken;
        }

        /** newBuilder() */
        public static Builder b() {
            return new Builder();
        }

        public static class Builder {
            private ProductDetails details;
            private String offerToken;

            public Builder setProductDetails(ProductDetails details) {
                this.details = details;
                return this;
            }

            /** setOfferToken() */
            public Builder b(String offerToken) {
                this.offerToken = offerToken;
                return this;
            }

            /** build() */
            public ProductDetailsParams a() {
                return new ProductDetailsParams(details, offerToken);
            }
        }
    }
}
