package com.norvenia.photolab.utils;

import android.net.Uri;

// Provisional (helper A): only the members the data layer calls; helper B owns this class.
public final class Utils {

    private Utils() {
    }

    /** A content uri that observers of one kind of stored data register for. */
    public static Uri buildNotificationUri(String path) {
        return Uri.parse("content://com.norvenia.photolab/" + path);
    }
}
