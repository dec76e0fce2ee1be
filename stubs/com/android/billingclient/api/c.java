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
public class c {
    private static boolean paid;
    private static int tokenCount;
    private final v listener;
    private final Set<String> openTokens = new HashSet<String>();

    public static void setPaidForTest(boolean value) {
        paid = value;
    }

    public static Builder a(Context context) {
        return new Builder();
    }

    public static class Builder {
        private v listener;

        public Builder a(v listener) {
            this.listener = listener;
            return this;
        }

        public c a() {
            return new c(listener);
        }
    }

    private c(v listener) {
        this.listener = listener;
    }

    public void a(k stateListener) {
        stateListener.a(0);
    }

    public void a(String purchaseToken, o consumeListener) {
        consumeListener.a(openTokens.remove(purchaseToken) ? 0 : 8, purchaseToken);
    }

    public void a(y params, aa detailsListener) {
        List<w> details = new ArrayList<w>();
        for (String sku : params.skus) {
            details.add(new w(sku, params.type));
        }
        detailsListener.a(0, details);
    }

    public int a(Activity activity, final l params) {
        if (paid) {
            String token = params.sku + "." + (++tokenCount);
            openTokens.add(token);
            List<s> purchases = new ArrayList<s>();
            purchases.add(new s(token));
            listener.a(0, purchases);
            return 0;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Purchase (stand-in)")
                .setMessage(params.sku + ": no store here, nothing is charged or granted.")
                .setPositiveButton("Close", null)
                .setOnDismissListener(dialog -> listener.a(1, null))
                .show();
        return 0;
    }
}
