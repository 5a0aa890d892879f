package com.norvenia.photolab.models;

import android.content.Context;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.List;

/** The user's subscription, as the billing client reports it; with none, every value is absent. */
public final class SubscriptionState {

    private SubscriptionState() {
    }

    /** The owned subscription, or null. */
    @Nullable
    public static String getSku(Context context) {
        List<Purchase> list = BillingClient.newBuilder(context).build()
                .queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();
        return list == null || list.isEmpty() ? null : list.get(0).getSku();
    }

    /** "active" while a subscription is owned, otherwise null. */
    @Nullable
    public static String getState(Context context) {
        return getSku(context) == null ? null : "active";
    }

    public static boolean isTrial(Context context) {
        return false;
    }

    @Nullable
    public static String getReason(Context context) {
        return null;
    }
}
