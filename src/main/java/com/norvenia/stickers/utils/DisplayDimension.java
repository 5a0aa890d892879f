package com.norvenia.stickers.utils;

import android.util.DisplayMetrics;

/** Screen size cached by the first activity; sticker sizes are measured against it. */
public class DisplayDimension {
    /** Base side of a sticker bitmap, in px. */
    public static final int BASE_SIZE = 512;

    public static boolean initialized;
    public static int longSide;
    public static int shortSide;
    public static int displayWidth;
    /** The size unit of stickers on this screen: a twentieth of its short side, in px. */
    public static float size = 16f;

    public static void update(DisplayMetrics metrics, int width, int height) {
        displayWidth = width;
        longSide = Math.max(width, height);
        shortSide = Math.min(width, height);
        size = shortSide / 20f;
    }
}
