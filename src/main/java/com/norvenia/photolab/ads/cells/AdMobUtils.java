/*
 * Logs a failed AdMob load as a warning with kind, unit id, and the error's code and message, or
 * null.
 */
package com.norvenia.photolab.ads.cells;

import android.util.Log;

import com.google.android.gms.ads.LoadAdError;

public class AdMobUtils {
    public static void logAdError(String tag, String unitId, String kind, LoadAdError error) {
        Log.w(tag, kind + " " + unitId + " failed: " + (error == null ? null : error.getCode() + " " + error.getMessage()));
    }
}
