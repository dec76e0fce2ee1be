package com.android.billingclient.api;

/** Stand-in: a product's details (its id and type). */
public class SkuDetails {
    /**
     * No price or title, unlike the real class.
     */
    private final String sku;
    private final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }
}
