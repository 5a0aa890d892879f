package com.norvenia.stickers.models;

/** What a saved sticker is; stored in its state Bundle under EXTRA. */
public enum StickerKind {
    Text, Image;

    public static final String EXTRA = "sticker_kind";
}
