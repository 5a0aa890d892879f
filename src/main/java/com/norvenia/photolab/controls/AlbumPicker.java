package com.norvenia.photolab.controls;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.informe.halloween.R;

/** The photo chooser's album choice: how an album is named in its list. */
public class AlbumPicker {

    /** The album's name; an album without one (images outside any folder) gets a name of its own. */
    public static String getAlbumDisplayName(Context context, @Nullable String albumName) {
        return TextUtils.isEmpty(albumName) ? context.getString(R.string.album_no_name) : albumName;
    }
}
