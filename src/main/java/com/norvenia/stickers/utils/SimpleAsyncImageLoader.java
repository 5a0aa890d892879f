/*
 * Subclasses supply the view, context, scale factors, signature and result hooks. load builds one
 * Glide bitmap request for each call and delivers its result twice: first to the caller's
 * OnLoaded, then to the subclass's onLoaded or onLoadFailed. On success the view is redrawn.
 */
package com.norvenia.stickers.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.StickerDrawable;

/**
 * Loads sticker images with Glide, at the collage view's size times getSizeMultiplier() and
 * getScale(), and redraws the view when one arrives. The owner passed to load is the sticker.
 */
public abstract class SimpleAsyncImageLoader implements IAsyncImageLoader {
    public final RequestManager requestManager;

    public SimpleAsyncImageLoader(RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    public abstract CollageView getCollageView();

    public abstract Context getContext();

    public abstract void onLoaded(Uri uri, StickerDrawable sd);

    public abstract void onLoadFailed(Uri uri, StickerDrawable sd, Exception e);

    public abstract float getSizeMultiplier();

    public abstract int getFadeDuration();

    public abstract float getScale();

    /** A key that makes the same uri load again; null for the default. */
    public abstract Key getSignature(Uri uri);

    @Override
    public void load(final Uri uri, Object owner, final OnLoaded callback) {
        // An owner that is not a StickerDrawable leaves sd null, and null is still passed to the
        // hooks.
        final StickerDrawable sd = owner instanceof StickerDrawable ? (StickerDrawable) owner : null;
        CollageView view = getCollageView();
        int side = view == null ? 0 : Math.max(view.getWidth(), view.getHeight());
        // Example: a longer side of 1080 times 0.5 times 2 gives 1080 px. With no view, or one not
        // yet laid out (side 0), the size falls back to BASE_SIZE, 512.
        int size = side > 0 ? (int) (side * getSizeMultiplier() * getScale()) : DisplayDimension.BASE_SIZE;
        RequestBuilder<Bitmap> request = requestManager.asBitmap().load(uri);
        Key signature = getSignature(uri);
        // Without a signature, Glide keys its cache on the uri alone.
        if (signature != null) request = request.signature(signature);
        request.into(new CustomTarget<Bitmap>(size, size) {
            @Override
            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                callback.onBitmapLoaded(uri, bitmap);
                onLoaded(uri, sd);
                // The view is fetched again because it may have changed or gone while the load
                // ran.
                CollageView v = getCollageView();
                if (v != null) v.invalidate();
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                callback.onError(uri, errorDrawable);
                // The qualified call reaches the loader's hook, since inside this target the plain
                // name would mean the target's own method.
                SimpleAsyncImageLoader.this.onLoadFailed(uri, sd, new java.io.IOException("Could not load " + uri));
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        });
    }
}
