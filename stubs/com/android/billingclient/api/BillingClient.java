package com.android.billingclient.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the billing client (no store can be reached here). It connects, lists the asked
 * products, and opens a plain purchase dialog that always ends unpaid: the listener hears
 * response 1 (cancelled). Only a test's own call to {@link #setPaidForTest} makes the next flows
 * report a paid purchase, whose token can then be consumed once.
 */
public class BillingClient {
    private static boolean paid;
    private static int tokenCount;
    private final PurchasesUpdatedListener listener;
    private final Set<String> openTokens = new HashSet<String>();

    public static void setPaidForTest(boolean value) {
        paid = value;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Succeeds at once, inside this call; the real client connects asynchronously, can fail,
        // and this stub never calls onBillingServiceDisconnected.
        stateListener.onBillingSetupFinished(0);
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener consumeListener) {
        consumeListener.onConsumeResponse(openTokens.remove(purchaseToken) ? 0 : 8, purchaseToken);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> details = new ArrayList<SkuDetails>();
        for (String sku : params.skus) {
            // Every asked id gets an entry, even ones the real store would not return.
            details.add(new SkuDetails(sku, params.type));
        }
        detailsListener.onSkuDetailsResponse(0, details);
    }

    public int launchBillingFlow(Activity activity, final BillingFlowParams params) {
        if (paid) {
            String token = params.sku + "." + (++tokenCount);
            openTokens.add(token);
            List<Purchase> purchases = new ArrayList<Purchase>();
            purchases.add(new Purchase(token));
            // Reported before returning, unlike the real asynchronous flow.
            listener.onPurchasesUpdated(0, purchases);
            return 0;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Purchase (stand-in)")
                .setMessage(params.sku + ": no store here, nothing is charged or granted.")
                .setPositiveButton("Close", null)
                .setOnDismissListener(dialog -> listener.onPurchasesUpdated(1, null))
                .show();
        return 0;
    }
}
