package com.norvenia.stickers.utils;

import android.app.Activity;
import android.content.Context;

import com.norvenia.analytics.vmanalytics.EventParams;

/** The sticker screens' analytics: told when a screen starts and stops, and sent their events. */
public interface IStickerAnalyticsTracker {
    void activityStart(Activity activity);

    void activityStop(Activity activity);

    void sendEvent(Context context, String name, EventParams params);
}
