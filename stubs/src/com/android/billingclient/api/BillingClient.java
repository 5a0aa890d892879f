/*
 * Stand-in for Google Play Billing (com.android.billingclient, not served by Maven Central), with
 * the members the app calls. There is no store here: every purchase flow answers
 * BILLING_UNAVAILABLE and nothing is owned. Only a test's own call (ownForTest; clearForTest forgets) records an owned
 * purchase; no app code calls it. Tests read the flows that were launched (launchedForTest).
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_ALREADY_OWNED = 7;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static final List<Purchase> owned = new ArrayList<>();
    private static final List<BillingFlowParams> launched = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** The flow ends at once, on the main thread, as the listener's onPurchasesUpdated. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        synchronized (launched) {
            launched.add(params);
        }
        final BillingResult result = new BillingResult(isOwned(params.getSku())
                ? BillingResponseCode.ITEM_ALREADY_OWNED : BillingResponseCode.BILLING_UNAVAILABLE);
        if (listener != null) {
            main.post(() -> listener.onPurchasesUpdated(result, null));
        }
        return result;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        synchronized (owned) {
            for (Purchase p : owned) {
                if (p.skuType.equals(skuType)) list.add(p);
            }
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), list);
    }

    public void endConnection() {
        main.removeCallbacksAndMessages(null);
    }

    /** Tests only: the user owns sku from now on. */
    public static void ownForTest(String sku, String skuType) {
        synchronized (owned) {
            owned.add(new Purchase(sku, skuType));
        }
    }

    /** Tests only: the purchase flows launched so far, oldest first. */
    public static List<BillingFlowParams> launchedForTest() {
        synchronized (launched) {
            return new ArrayList<>(launched);
        }
    }

    /** Tests only: nothing is owned any more. */
    public static void clearForTest() {
        synchronized (owned) {
            owned.clear();
        }
    }

    private static boolean isOwned(String sku) {
        synchronized (owned) {
            for (Purchase p : owned) {
                if (p.getSku().equals(sku)) return true;
            }
        }
        return false;
    }
}
