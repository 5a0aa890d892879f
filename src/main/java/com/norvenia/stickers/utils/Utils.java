package com.norvenia.stickers.utils;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.norvenia.stickers.utils.toast.ToastType;
import com.norvenia.stickers.utils.toast.ToastUtils;

public class Utils {

    /** Screen starts and stops are only logged; events go to the app's analytics. */
    private static final IStickerAnalyticsTracker ANALYTICS_TRACKER = new IStickerAnalyticsTracker() {
        @Override
        public void activityStart(android.app.Activity activity) {
            android.util.Log.d(UtilsCommon.TAG, "start " + activity.getClass().getSimpleName());
        }

        @Override
        public void activityStop(android.app.Activity activity) {
            android.util.Log.d(UtilsCommon.TAG, "stop " + activity.getClass().getSimpleName());
        }

        @Override
        public void sendEvent(Context context, String name, com.norvenia.analytics.vmanalytics.EventParams params) {
            com.norvenia.photolab.utils.analytics.AnalyticsWrapper.getAnalyticManager(context).sendEvent(name, params, false);
        }
    };

    public static IStickerAnalyticsTracker getAnalyticsTracker(Context context) {
        return ANALYTICS_TRACKER;
    }

    /** Android's LENGTH_SHORT and LENGTH_LONG, in ms. */
    private static final long SHORT_MS = 2000, LONG_MS = 3500;

    /** Lets the same toast (by id or text) show again only once the previous one has gone. */
    public static final ToastLimiter toastLimiter = new ToastLimiter();

    public static class ToastLimiter {
        private int lastId;
        private CharSequence lastText;
        private long until;

        public synchronized boolean canShow(int id, CharSequence text, boolean isShort) {
            long now = SystemClock.uptimeMillis();
            boolean same = id == lastId && TextUtils.equals(text, lastText);
            if (same && now < until) return false;
            lastId = id;
            lastText = text;
            until = now + (isShort ? SHORT_MS : LONG_MS);
            return true;
        }
    }

    public static void showToast(Context context, int textId, ToastType type) {
        String text = context.getString(textId);
        if (toastLimiter.canShow(textId, text, type.isShort)) {
            ToastUtils.makeToast(context, text, type).show();
        }
    }

    /** A pro user owns a subscription, as the billing client reports it. */
    public static boolean isPro(Context context) {
        return UtilsCommon.shouldPreventAds(context);
    }

    /** Free bytes where the stickers are stored. */
    public static long getFreeSpace(Context context) {
        return context.getFilesDir().getUsableSpace();
    }

    /** The market id of a sticker pack app from its suffix. */
    public static String getFullAppId(String suffix) {
        return "com.norvenia.stickers_group." + suffix;
    }

    /** How many stickers a picture holds. */
    public static int getMaxStickerCount(Context context) {
        return context.getResources().getInteger(com.norvenia.stickers.R.integer.stckr_max_stickers);
    }

    public static void logMemoryUsage() {
        Runtime rt = Runtime.getRuntime();
        Log.d(UtilsCommon.TAG, "memory used " + (rt.totalMemory() - rt.freeMemory()) / 1048576L
                + " MB of " + rt.maxMemory() / 1048576L + " MB");
    }
}
