/*
 * Loads a result image into a CollageView through Glide requests bound to the given fragment's
 * lifecycle, with a fixed size multiplier and scale and a 200 ms fade.
 */
package com.norvenia.photolab.utils;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.ObjectKey;
import com.informe.halloween.R;
import com.norvenia.photolab.fragments.ToolbarFragment;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.utils.SimpleAsyncImageLoader;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

public class ResultImageLoader extends SimpleAsyncImageLoader {

    public final ToolbarFragment fragment;
    public final CollageView collageView;
    public final String cacheKey;

    public ResultImageLoader(ToolbarFragment fragment, CollageView collageView, String cacheKey) {
        super(Glide.with(fragment));
        this.fragment = fragment;
        this.collageView = collageView;
        this.cacheKey = cacheKey;
    }

    @Override
    public CollageView getCollageView() {
        return collageView;
    }

    @Override
    public Context getContext() {
        return fragment.getContext();
    }

    @Override
    public void onLoaded(Uri uri, StickerDrawable sd) {
    }

    /**
     * Ignored once the fragment is dead; otherwise shows an error toast and closes the host
     * activity, since there is no image to show.
     */
    @Override
    public void onLoadFailed(Uri uri, StickerDrawable sd, Exception e) {
        if (UtilsCommon.isDead(fragment)) {
            return;
        }
        Utils.showToast(getContext(), R.string.error_no_image, ToastType.ERROR);
        fragment.requireActivity().finish();
    }

    @Override
    public float getSizeMultiplier() {
        return 1.0f;
    }

    @Override
    public int getFadeDuration() {
        return 200;
    }

    @Override
    public float getScale() {
        return 1.0f;
    }

    /**
     * A null cacheKey gives no signature. Otherwise ObjectKey becomes part of Glide's cache key,
     * so the same uri with a different cacheKey is loaded again instead of reusing the cached
     * image.
     */
    @Override
    public Key getSignature(Uri uri) {
        return cacheKey == null ? null : new ObjectKey(cacheKey);
    }
}
