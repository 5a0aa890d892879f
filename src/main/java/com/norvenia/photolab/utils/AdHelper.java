package com.norvenia.photolab.utils;

import android.content.Context;

/** Ad helpers. The members over ad SDK classes (the ad manager, ad requests, ad errors) come with the ads. */
public class AdHelper {

    /** The debug setting: ad requests ask for test ads. */
    public static volatile boolean testAd;

    public static void setTestAd(Context context, boolean testAd) {
        AdHelper.testAd = testAd;
    }
}
