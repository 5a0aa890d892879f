package com.norvenia.photolab.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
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
}
