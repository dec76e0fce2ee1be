package com.android.billingclient.api;

/** Stand-in: the purchase flow's parameters (product id and type). */
public class l {
    final String sku;
    final String type;

    l(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public static Builder i() {
        return new Builder();
    }

    public static class Builder {
        private String sku;
        private String type;

        public Builder b(String type) {
            this.type = type;
            return this;
        }

        public Builder a(String sku) {
            this.sku = sku;
            return this;
        }

        public l a() {
            return new l(sku, type);
        }
    }
}
