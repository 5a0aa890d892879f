package com.norvenia.photolab.utils;

import android.content.Context;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.norvenia.photolab.ads.AdPreloadManager;
import com.norvenia.photolab.stubs.IAdPreloadManager;
import com.norvenia.stickers.utils.UtilsCommon;

import kotlin.Pair;

/** Ad helpers: the app's ad manager, ad requests, ad errors. */
public class AdHelper {

    /** The debug setting: ad requests ask for test ads. */
    public static volatile boolean testAd;

    public static volatile IAdPreloadManager adManager;

    public static void setTestAd(Context context, boolean testAd) {
        AdHelper.testAd = testAd;
    }

    /** The app's one ad manager, created on first use. */
    public static IAdPreloadManager getAdManager(Context context) {
        if (adManager == null) {
            synchronized (AdHelper.class) {
                if (adManager == null) adManager = new AdPreloadManager(context);
            }
        }
        return adManager;
    }

    /** An AdMob request; none while ads are prevented (a subscription is owned). */
    public static AdManagerAdRequest createAdRequest(Context context) {
        return UtilsCommon.shouldPreventAds(context) ? null : new AdManagerAdRequest.Builder().build();
    }

    public static Pair<Integer, String> getErrorCodeAndMessage(LoadAdError error) {
        return new Pair<>(error.getCode(), error.getMessage());
    }
}
