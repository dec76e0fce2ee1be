package com.android.billingclient.api;

import java.util.List;

/** Stand-in: the product details query. */
public class y {
    final List<String> skus;
    final String type;

    y(List<String> skus, String type) {
        this.skus = skus;
        this.type = type;
    }

    public static z c() {
        return new z();
    }
}
