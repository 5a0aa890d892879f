package com.norvenia.stickers.models;

/** A size in fractions or fractional pixels. */
public class SizeF {
    public final float width;
    public final float height;

    public SizeF(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
