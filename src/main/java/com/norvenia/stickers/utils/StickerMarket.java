package com.norvenia.stickers.utils;

import android.content.Context;
import android.content.Intent;

/** Implemented by the Application: opens a sticker pack app in the store. */
public interface StickerMarket {
    Intent getMarketIntent(Context context, String appId);
}
