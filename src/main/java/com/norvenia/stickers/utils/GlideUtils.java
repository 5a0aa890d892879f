/*
 * Thin helpers over a Glide RequestManager that load uris as drawables or bitmaps, plus a
 * transformation that fits a bitmap inside the target without enlarging it.
 */
package com.norvenia.stickers.utils;

import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.security.MessageDigest;

public class GlideUtils {
    public static RequestBuilder<android.graphics.drawable.Drawable> load(RequestManager glide, Uri uri) {
        return glide.load(uri);
    }

    public static RequestBuilder<Bitmap> loadUri(RequestManager glide, Uri uri) {
        // asBitmap before load makes the request yield a Bitmap rather than a Drawable.
        return glide.asBitmap().load(uri);
    }

    /** fitCenter that only scales down: an image already inside the target is kept as it is. */
    public static class FitCenterOnlyDownscale extends BitmapTransformation {
        private static final byte[] ID = "com.norvenia.stickers.utils.GlideUtils.FitCenterOnlyDownscale".getBytes();

        @Override
        protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
            // Example: for a 512x512 target, a 300x200 bitmap is returned unchanged, while a
            // 1024x512 one is fit-centered to 512x256.
            if (toTransform.getWidth() <= outWidth && toTransform.getHeight() <= outHeight) {
                return toTransform;
            }
            return TransformationUtils.fitCenter(pool, toTransform, outWidth, outHeight);
        }

        @Override
        public boolean equals(Object o) {
            // equals, hashCode and the disk-cache key depend only on the class, since the
            // transformation has no parameters; Glide caches results under them.
            return o instanceof FitCenterOnlyDownscale;
        }

        @Override
        public int hashCode() {
            return FitCenterOnlyDownscale.class.getName().hashCode();
        }

        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
            messageDigest.update(ID);
        }
    }
}
