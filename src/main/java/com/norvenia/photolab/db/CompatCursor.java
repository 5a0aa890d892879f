package com.norvenia.photolab.db;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Provisional (step 2 owns it): a cursor with the uris it is notified of, on every API level,
 * and the resolver that notifies them (null when there are none).
 */
public class CompatCursor extends CursorWrapper {

    public final List<Uri> notificationUris = new ArrayList<>();
    @Nullable
    public final ContentResolver contentResolver;

    public CompatCursor(Cursor cursor, ContentResolver resolver) {
        super(cursor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            List<Uri> uris = cursor.getNotificationUris();
            if (uris != null) notificationUris.addAll(uris);
        } else if (cursor.getNotificationUri() != null) {
            notificationUris.add(cursor.getNotificationUri());
        }
        contentResolver = notificationUris.isEmpty() ? null : resolver;
    }
}
