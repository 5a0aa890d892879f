package com.norvenia.stickers.controls;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;

import com.norvenia.stickers.utils.IAsyncImageLoader;

/** A cropped sticker whose size the layout changes in place. */
public class MutableClipImageStickerDrawable extends CroppedImageStickerDrawable {

    public MutableClipImageStickerDrawable(Context context, Bundle data, IAsyncImageLoader imageLoader) {
        super(context, data, imageLoader);
    }

    /** Scales the rect about the pivot (its centre when null). */
    public void applyScale(float scale, PointF pivot) {
        float px = pivot != null ? pivot.x : rect.centerX();
        float py = pivot != null ? pivot.y : rect.centerY();
        setRect(px + (rect.left - px) * scale, py + (rect.top - py) * scale,
                px + (rect.right - px) * scale, py + (rect.bottom - py) * scale);
        refreshLayout();
    }
}
