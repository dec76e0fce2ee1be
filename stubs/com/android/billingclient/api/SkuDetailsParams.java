package com.android.billingclient.api;

import java.util.List;

/** Stand-in: the product details query and its builder. */
public class SkuDetailsParams {
    final List<String> skus;
    final String type;

    SkuDetailsParams(List<String> skus, String type) {
        this.skus = skus;
        this.type = type;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<String> skus;
        private String type;

        public Builder setSkusList(List<String> skus) {
            this.skus = skus;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(skus, type);
        }
    }
}
