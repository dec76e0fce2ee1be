package com.android.billingclient.api;

import java.util.List;

/** Stand-in: the product details listener. */
public interface aa {
    void a(int responseCode, List<w> details);
}
