package com.norvenia.stickers.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

/** Loads a sticker's image off the main thread and reports back on it. */
public interface IAsyncImageLoader {
    void load(Uri uri, Object owner, OnLoaded callback);

    interface OnLoaded {
        /** A low-resolution preview; true when it is taken as the image. */
        boolean onPreview(Uri uri, Bitmap preview);

        void onDrawableLoaded(Uri uri, Drawable drawable);

        void onBitmapLoaded(Uri uri, Bitmap bitmap);

        void onError(Uri uri, Drawable errorDrawable);
    }
}
