/*
 * Glide transformation that cuts the normalized crop rect out of the source and, in the same
 * createBitmap call, applies the rotation and flip through a Matrix. key() flattens every setting
 * into one string that serves equals, hashCode and the disk cache key, so Crops with the same
 * rect, angle, flip and filter share a cache entry.
 */
package com.norvenia.photolab.utils.glide;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.norvenia.photolab.models.CropNRotateBase;

import java.security.MessageDigest;

/**
 * Applies what the user chose on the crop screen: the crop rect (normalized, 0..1 of the image;
 * null keeps the whole image), then the rotation and a horizontal flip (flip != 0). With filter
 * the result is smoothed (bilinear) when rotated.
 */
public class Crop extends BitmapTransformation {
    private static final String ID = "com.norvenia.photolab.utils.glide.Crop";

    public final CropNRotateBase cropNRotate;
    public final boolean filter;

    public Crop(CropNRotateBase cropNRotate, boolean filter) {
        this.cropNRotate = cropNRotate;
        this.filter = filter;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth(), height = toTransform.getHeight();
        RectF rect = cropNRotate.cropRect != null ? cropNRotate.cropRect : new RectF(0f, 0f, 1f, 1f);
        // Fractions become pixels: on a 1000x800 image, a left of 0.1 and a right of 0.6 give
        // columns 100 to 600.
        int left = Math.round(rect.left * width), top = Math.round(rect.top * height);
        int right = Math.min(width, Math.round(rect.right * width)), bottom = Math.min(height, Math.round(rect.bottom * height));
        Matrix matrix = new Matrix();
        matrix.postRotate(cropNRotate.rotateDegrees);
        if (cropNRotate.flip != 0) matrix.postScale(-1f, 1f);
        // Width and height have a floor of 1, so an empty rect still yields a one-pixel bitmap.
        // The matrix acts on the cut region, so a 90 degree turn swaps its sides.
        return Bitmap.createBitmap(toTransform, left, top, Math.max(1, right - left), Math.max(1, bottom - top), matrix, filter);
    }

    private String key() {
        // A null rect prints as "null", so it keys apart from an explicit 0..1 rect even though
        // both keep the whole image.
        return ID + cropNRotate.cropRect + cropNRotate.rotateDegrees + "," + cropNRotate.flip + filter;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Crop && ((Crop) o).key().equals(key());
    }

    @Override
    public int hashCode() {
        return key().hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(key().getBytes());
    }
}
