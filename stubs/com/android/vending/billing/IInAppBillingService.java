package com.android.vending.billing;

/** Stand-in: the in-app billing service handle; the game only declares a field of this type. */
public interface IInAppBillingService {
}
