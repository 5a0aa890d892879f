package com.norvenia.stickers.controls;

import android.content.Context;
import android.os.Bundle;

import com.norvenia.stickers.utils.IAsyncImageLoader;

/** The app's watermark as an image sticker; with no image uri it draws nothing. */
public class WatermarkStickerDrawable extends ImageStickerDrawable {

    public WatermarkStickerDrawable(Context context, Bundle data, IAsyncImageLoader imageLoader) {
        super(context, data, imageLoader);
    }

    public boolean skipImageLoading() {
        return imageUri == null || imageUri.equals(android.net.Uri.EMPTY);
    }
}
