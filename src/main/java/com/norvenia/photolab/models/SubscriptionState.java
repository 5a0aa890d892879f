package com.norvenia.photolab.models;

import android.content.Context;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.List;

/** Provisional (step 2 owns it): the user's subscription, as the billing client reports it. */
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
}
