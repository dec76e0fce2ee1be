package com.android.billingclient.api;

import java.util.List;

/** Stand-in: the purchases-updated listener. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
