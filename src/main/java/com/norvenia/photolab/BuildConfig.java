package com.norvenia.photolab;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Build constants: the store the build is published in. */
public final class BuildConfig {

    public static final Market MARKET = Market.GOOGLE_PLAY;

    public enum Market {
        GOOGLE_PLAY;

        /** The store page of the package, tagged with the screen (source) and control (medium) it was opened from. */
        public Intent getMarketIntent(Context context, String packageName, String source, String medium) {
            Uri uri = Uri.parse("market://details").buildUpon().appendQueryParameter("id", packageName)
                    .appendQueryParameter("referrer", "utm_source=" + source + "&utm_medium=" + medium).build();
            return new Intent(Intent.ACTION_VIEW, uri);
        }
    }
}
