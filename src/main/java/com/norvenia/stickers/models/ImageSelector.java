package com.norvenia.stickers.models;

import android.net.Uri;

import java.util.ArrayList;

/** A screen that lets the user pick images (stickers) up to a limit. */
public interface ImageSelector {
    void onCaptureImage();

    boolean toggleImageUri(Uri uri);

    boolean isSelectedImage(Uri image);

    ArrayList<Uri> getSelectedImages();

    /** True when no more images can be selected. */
    boolean maxImageStickers();
}
