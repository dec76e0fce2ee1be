package com.android.billingclient.api;

/** Stand-in: a purchase, known by its token. */
public class s {
    private final String token;

    s(String token) {
        this.token = token;
    }

    public String e() {
        return token;
    }
}
