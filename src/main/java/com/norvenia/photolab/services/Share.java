package com.norvenia.photolab.services;

import android.content.Context;

import java.io.File;

/** Files handed to other apps. */
public class Share {

    /** A new file in the cache's "share" folder, for a transition video to be copied into. */
    public static File createShareFile(Context context) {
        File dir = new File(context.getCacheDir(), "share");
        dir.mkdirs();
        return new File(dir, "share_" + System.currentTimeMillis() + ".mp4");
    }
}
