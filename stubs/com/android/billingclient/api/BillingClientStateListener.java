package com.android.billingclient.api;

/** Stand-in: the billing connection listener. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
