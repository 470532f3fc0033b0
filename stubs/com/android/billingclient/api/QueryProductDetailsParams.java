/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing, not served; see BillingClient).
 * The store has no catalogue and nothing is owned, so the request needs no content.
 */
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {
    private QueryProductDetailsParams() {
    }

    /** newBuilder() */
    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        /** setProductList() */
        public Builder b(List<Product> products) {
            return this;
        }

        /** build() */
        public QueryProductDetailsParams a() {
            return new QueryProductDetailsParams();
        }
    }

    public static class Product {
        private Product() {
        }

        /** newBuilder() */
        public static Builder a() {
            return new Builder();
        }

        public static class Builder {
            /** setProductId() */
            public Builder b(String id) {
                return this;
            }

            /** setProductType() */
            public Builder c(String type) {
                return this;
            }

            /** build() */
            public Product a() {
                return new Product();
            }
        }
    }
}
