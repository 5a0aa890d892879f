package com.norvenia.stickers.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/** Provisional (step 3 owns it): only the member the screens' base class calls. */
public final class Utils {

    private static final IStickerAnalyticsTracker LOG_TRACKER = new IStickerAnalyticsTracker() {
        @Override
        public void activityStart(Activity activity) {
            Log.d(UtilsCommon.TAG, "start " + activity.getClass().getSimpleName());
        }

        @Override
        public void activityStop(Activity activity) {
            Log.d(UtilsCommon.TAG, "stop " + activity.getClass().getSimpleName());
        }
    };

    private Utils() {
    }

    public static IStickerAnalyticsTracker getAnalyticsTracker(Context context) {
        return LOG_TRACKER;
    }
}
