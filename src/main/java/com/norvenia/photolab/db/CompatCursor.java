package com.norvenia.photolab.db;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * A cursor with its notification uris readable on every API level: the uris DbHelper set on it,
 * and the resolver they are watched through.
 */
public class CompatCursor extends CursorWrapper {

    public final List<Uri> notificationUris = new ArrayList<>();
    public final ContentResolver contentResolver;

    public CompatCursor(Cursor cursor) {
        super(cursor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            List<Uri> uris = cursor.getNotificationUris();
            if (uris != null) notificationUris.addAll(uris);
        } else if (cursor.getNotificationUri() != null) {
            notificationUris.add(cursor.getNotificationUri());
        }
        contentResolver = notificationUris.isEmpty() ? null : DbHelper.getContentResolver();
    }
}
