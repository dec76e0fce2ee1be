package com.android.billingclient.api;

import java.util.List;

/** Stand-in: the builder of the product details query. */
public class z {
    private List<String> skus;
    private String type;

    public z a(List<String> skus) {
        this.skus = skus;
        return this;
    }

    public z a(String type) {
        this.type = type;
        return this;
    }

    public y a() {
        return new y(skus, type);
    }
}
