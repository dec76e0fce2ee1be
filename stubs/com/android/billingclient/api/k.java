package com.android.billingclient.api;

/** Stand-in: the billing connection listener. */
public interface k {
    void a(int responseCode);

    void a();
}
