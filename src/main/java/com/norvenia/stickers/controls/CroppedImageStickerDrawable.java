package com.norvenia.stickers.controls;

import android.content.Context;
import android.os.Bundle;

import com.norvenia.stickers.utils.IAsyncImageLoader;

/** An image sticker drawn live inside its inner bounds, with the clip's edge shadow and blur. */
public class CroppedImageStickerDrawable extends ImageStickerDrawable {

    public CroppedImageStickerDrawable(Context context, Bundle data, IAsyncImageLoader imageLoader) {
        super(context, data, imageLoader);
    }
}
