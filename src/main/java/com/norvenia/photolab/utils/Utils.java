package com.norvenia.photolab.utils;

import android.net.Uri;

// Provisional (helper A): only the members the data layer calls; helper B owns this class.
public final class Utils {

    private Utils() {
    }

    public static String getPlid(android.content.Context context) {
        return installId(context, "plid");
    }

    public static String getAid(android.content.Context context) {
        return installId(context, "aid");
    }

    public static String getAndroidId(android.content.Context context, boolean allowCustom) {
        return android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    private static String installId(android.content.Context context, String key) {
        android.content.SharedPreferences prefs = context.getSharedPreferences("Utils", android.content.Context.MODE_PRIVATE);
        String id = prefs.getString(key, null);
        if (id == null) {
            id = java.util.UUID.randomUUID().toString();
            prefs.edit().putString(key, id).apply();
        }
        return id;
    }

    /** A content uri that observers of one kind of stored data register for. */
    public static Uri buildNotificationUri(String path) {
        return Uri.parse("content://com.norvenia.photolab/" + path);
    }
}
