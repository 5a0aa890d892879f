package com.norvenia.stickers.utils.toast;

/** Kind of a toast: errors and messages stay short, tips stay long. */
public enum ToastType {
    ERROR(true),
    MESSAGE(true),
    TIP(false);

    public final boolean isShort;

    ToastType(boolean isShort) {
        this.isShort = isShort;
    }
}
