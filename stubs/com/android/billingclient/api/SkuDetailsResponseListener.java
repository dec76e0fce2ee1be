package com.android.billingclient.api;

import java.util.List;

/** Stand-in: the product details listener. */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(int responseCode, List<SkuDetails> details);
}
