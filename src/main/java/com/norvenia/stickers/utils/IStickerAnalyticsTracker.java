package com.norvenia.stickers.utils;

import android.app.Activity;

/** Provisional (step 3 owns it): the sticker screens' analytics, told when a screen starts and stops. */
public interface IStickerAnalyticsTracker {
    void activityStart(Activity activity);

    void activityStop(Activity activity);
}
