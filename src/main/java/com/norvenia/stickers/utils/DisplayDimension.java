package com.norvenia.stickers.utils;

import android.util.DisplayMetrics;

/** Provisional (step 3 owns it): the real screen size, cached once by the screens' base class. */
public final class DisplayDimension {
    public static boolean initialized;
    public static int longSide;
    public static int shortSide;

    private DisplayDimension() {
    }

    public static void update(DisplayMetrics metrics, int width, int height) {
        longSide = Math.max(width, height);
        shortSide = Math.min(width, height);
    }
}
