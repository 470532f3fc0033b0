/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing, not served; see BillingClient).
 */
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {
    final List<Product> products;

    private QueryProductDetailsParams(List<Product> products) {
        this.products = products;
    }

    /** newBuilder() */
    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        private List<Product> products;

        /** setProductList() */
        public Builder b(List<Product> products) {
            this.products = products;
            return this;
        }

        /** build() */
        public QueryProductDetailsParams a() {
            return new QueryProductDetailsParams(products);
        }
    }

    public static class Product {
        final String id;
        final String type;

        private Product(String id, String type) {
            this.id = id;
            this.type = type;
        }

        /** newBuilder() */
        public static Builder a() {
            return new Builder();
        }

        public static class Builder {
            private String id;
            private String type;

            /** setProductId() */
            public Builder b(String id) {
                this.id = id;
                return this;
            }

            /** setProductType() */
            public Builder c(String type) {
                this.type = type;
                return this;
            }

            /** build() */
            public Product a() {
                return new Product(id, type);
            }
        }
    }
}
