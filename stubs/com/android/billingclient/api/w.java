package com.android.billingclient.api;

/** Stand-in: a product's details (its id and type). */
public class w {
    private final String sku;
    private final String type;

    w(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String f() {
        return sku;
    }

    public String c() {
        return type;
    }
}
