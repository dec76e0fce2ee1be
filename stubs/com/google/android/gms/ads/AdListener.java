package com.google.android.gms.ads;

/** Stand-in: the interstitial's listener; every callback does nothing unless overridden. */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
