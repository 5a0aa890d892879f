package com.norvenia.photolab.utils.analytics;

import android.content.Context;
import android.util.Log;

// Provisional (helper A): only the member the data layer calls; helper C owns this class.
public final class AnalyticsUtils {

    private AnalyticsUtils() {
    }

    public static void logException(Throwable t, Context context) {
        Log.e("VM-AnalyticsUtils", "exception", t);
    }
}
