package com.android.billingclient.api;

/** Stand-in: a purchase, known by its token. */
public class Purchase {
    /**
     * Unlike the real class, there is no order id, product id or signature.
     */
    private final String token;

    Purchase(String token) {
        this.token = token;
    }

    public String getPurchaseToken() {
        return token;
    }
}
