package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for an interstitial ad (no ad network here). Loading always succeeds; show() opens a
 * plain full-screen dialog that the player closes with a tap or the back key, and tells the
 * listener when it opened and when it closed.
 */
public class InterstitialAd {
    private final Context context;
    private AdListener listener = new AdListener() {
    };
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    /**
     * Ignored here; the real class needs an ad unit id before loadAd.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        // Called inside loadAd; the real class loads asynchronously and may report
        // onAdFailedToLoad.
        listener.onAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView text = new TextView(context);
        text.setText("Advertisement (stand-in)\n\nTap to close");
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(Color.DKGRAY);
        text.setGravity(Gravity.CENTER);
        text.setOnClickListener(view -> dialog.dismiss());
        dialog.setContentView(text);
        dialog.setOnDismissListener(d -> listener.onAdClosed());
        dialog.show();
        listener.onAdOpened();
    }
}
