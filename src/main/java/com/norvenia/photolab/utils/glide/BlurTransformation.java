/*
 * Glide transformation that shrinks the source by 4 when downscale is set, makes sure it holds a
 * mutable ARGB_8888 bitmap, and blurs that with BitmapUtils.blur at the given radius. equals,
 * hashCode and the disk cache key all combine radius and downscale, so Glide caches each setting
 * apart.
 */
package com.norvenia.photolab.utils.glide;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.norvenia.stickers.utils.BitmapUtils;

import java.security.MessageDigest;

/** Blurs the image; with downscale it blurs a quarter-size copy, which is faster and softer. */
public class BlurTransformation extends BitmapTransformation {
    public static final int DEFAULT_RADIUS = 8;

    public final int radius;
    public final boolean downscale;

    public BlurTransformation(int radius, boolean downscale) {
        this.radius = radius;
        this.downscale = downscale;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        int scale = downscale ? 4 : 1;
        // Integer division with a floor of 1, so a 6x3 image at scale 4 becomes 1x1 rather than 0
        // wide.
        int w = Math.max(1, toTransform.getWidth() / scale), h = Math.max(1, toTransform.getHeight() / scale);
        Bitmap result = Bitmap.createScaledBitmap(toTransform, w, h, true);
        // At scale 1 createScaledBitmap can return the source itself, so a mutable copy is made
        // and Glide's input bitmap is never the one blurred.
        if (result == toTransform) result = toTransform.copy(Bitmap.Config.ARGB_8888, true);
        else if (!result.isMutable()) result = result.copy(Bitmap.Config.ARGB_8888, true);
        // The blur is applied to result itself, since its return value is not used.
        BitmapUtils.blur(result, radius);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlurTransformation && ((BlurTransformation) o).radius == radius
                && ((BlurTransformation) o).downscale == downscale;
    }

    @Override
    public int hashCode() {
        // For example, radius 8 with downscale adds 17 to the class-name hash.
        return BlurTransformation.class.getName().hashCode() + radius * 2 + (downscale ? 1 : 0);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(("com.norvenia.photolab.utils.glide.BlurTransformation" + radius + downscale).getBytes());
    }
}
