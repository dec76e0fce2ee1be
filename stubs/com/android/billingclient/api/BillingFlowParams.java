package com.android.billingclient.api;

/** Stand-in: the purchase flow's parameters (product id and type). */
public class BillingFlowParams {
    final String sku;
    final String type;

    BillingFlowParams(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String sku;
        private String type;

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setSku(String sku) {
            this.sku = sku;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(sku, type);
        }
    }
}
