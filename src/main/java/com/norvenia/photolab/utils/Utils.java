package com.norvenia.photolab.utils;

/** Provisional (step 3 owns it): only the members the UI bases use. */
public final class Utils {

    private Utils() {
    }

    public static boolean isInRange(int value, int min, int max) {
        return value >= min && value <= max;
    }
}
