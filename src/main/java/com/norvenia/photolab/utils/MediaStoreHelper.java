package com.norvenia.photolab.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MediaStoreHelper {
    /** Local time as yyyyMMdd_HHmmss, for file names. */
    public static String getTimeStamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /** A new empty IMG_<timestamp>.jpg in the app's pictures folder, for the camera to write. */
    public static File createImageFile(Context context) throws IOException {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) dir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        return File.createTempFile("IMG_" + getTimeStamp() + "_", ".jpg", dir);
    }

    /** Writes the stream as name into the device's pictures and tells the media scanner. */
    public static Uri saveToPictures(Context context, InputStream in, String name) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File file = new File(dir, name);
        UtilsCommon.copyToFile(in, file);
        MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null, null);
        return Uri.fromFile(file);
    }
}
