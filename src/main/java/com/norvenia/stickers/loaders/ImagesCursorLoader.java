/*
 * Supplies the image cursor for an ImageSource by running its query with the loader's extras
 * bundle.
 */
package com.norvenia.stickers.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.norvenia.stickers.data.ImageSource;
import com.norvenia.stickers.utils.UtilsCommon;

public class ImagesCursorLoader extends BasicCursorLoader<ImageSource> {


    public Bundle extras;

    public ImagesCursorLoader(Context context, ImageSource argument, Bundle extras) {
        super(context, argument);
        this.extras = extras;
    }

    @Override
    public Cursor loadCursor(ImageSource argument) {
        Cursor cursor;
        try {
            cursor = argument.query(getContext(), extras);
        }
        catch (SecurityException e) {
            e.printStackTrace();

            cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID}, 0);
            ContentResolver contentResolver = getContext().getContentResolver();
            Uri uri = UtilsCommon.getImagesUri();
            cursor.setNotificationUri(contentResolver, uri);
        }
        return cursor;
    }
}
