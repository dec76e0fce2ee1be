package com.android.billingclient.api;

import java.util.List;

/** Stand-in: the purchases-updated listener. */
public interface v {
    void a(int responseCode, List<s> purchases);
}
