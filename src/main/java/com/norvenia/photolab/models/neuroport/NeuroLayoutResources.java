/*
 * Pairs a neuro-portrait layout with the cropped result it displays, and places that result in a
 * sticker view. fill clears the view's stickers and focus, then points the view at the result
 * image. It then adds one sticker whose centered square rect and angle come from the scale and the
 * layout. The sticker's bitmap comes from the given loader, or from Glide when none is given.
 */
package com.norvenia.photolab.models.neuroport;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.stickers.controls.MutableClipImageStickerDrawable;
import com.norvenia.stickers.controls.StickersImageView;
import com.norvenia.stickers.utils.IAsyncImageLoader;

/** A neuro-portrait layout with the result it shows, as the crop of that result. */
public class NeuroLayoutResources {

    public final NeuroLayout layout;
    public final CropNRotateModel cropNRotate;

    public NeuroLayoutResources(NeuroLayout layout, CropNRotateModel cropNRotate) {
        this.layout = layout;
        this.cropNRotate = cropNRotate;
    }

    public CropNRotateModel getCropNRotate() {
        return cropNRotate;
    }

    /** Shows the result in the view as one sticker, half the view's side times scale, turned by the layout's angle; a null loader loads with Glide. */
    public void fill(StickersImageView view, float scale, IAsyncImageLoader loader) {
        view.stickers.clear();
        view.setFocusedSticker(null);
        // The cached crop is preferred, and the source image is used when there is no cache.
        view.imageUri = cropNRotate.uriPair.cache != null ? cropNRotate.uriPair.cache : cropNRotate.uriPair.source.uri;
        Bundle data = new Bundle();
        data.putParcelable("image_uri", view.imageUri);
        // The rect is in view-relative units centered on 0.5: with scale 1, half is 0.25, so the
        // square spans 0.25 to 0.75, half the view's side.
        float half = 0.25f * scale;
        data.putFloatArray("rect", new float[]{0.5f - half, 0.5f - half, 0.5f + half, 0.5f + half});
        data.putFloat("angle", layout.angle);
        view.addSticker(new MutableClipImageStickerDrawable(view.getContext(), data, loader != null ? loader
                : (uri, owner, callback) -> Glide.with(view).asBitmap().load(uri).into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap bitmap, Transition<? super Bitmap> transition) {
                        // The view is invalidated after the callback so that it redraws with the
                        // loaded bitmap.
                        callback.onBitmapLoaded(uri, bitmap);
                        view.invalidate();
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                })));
    }
}
