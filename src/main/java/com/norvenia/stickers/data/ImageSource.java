/*
 * Returns a cursor from the content resolver over the image collection, with the id and
 * modification time of each image, sorted by that time in descending order. An album filter is
 * added only when the extras hold a bucket id.
 */
package com.norvenia.stickers.data;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import com.norvenia.stickers.utils.UtilsCommon;

/** The gallery's images, newest first; extras may name one album (EXTRA_BUCKET_ID). */
public class ImageSource {
    public static final String EXTRA_BUCKET_ID = "bucket_id";

    public Cursor query(Context context, Bundle extras) {
        // Null extras, or extras without the key, query every album.
        String bucket = extras == null ? null : extras.getString(EXTRA_BUCKET_ID);
        return context.getContentResolver().query(UtilsCommon.getImagesUri(),
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_MODIFIED},
                bucket == null ? null : MediaStore.Images.Media.BUCKET_ID + "=?",
                bucket == null ? null : new String[]{bucket},
                MediaStore.Images.Media.DATE_MODIFIED + " DESC");
    }
}
