package com.android.billingclient.api;

/** Stand-in: the consume listener. */
public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
