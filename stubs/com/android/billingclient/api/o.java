package com.android.billingclient.api;

/** Stand-in: the consume listener. */
public interface o {
    void a(int responseCode, String purchaseToken);
}
