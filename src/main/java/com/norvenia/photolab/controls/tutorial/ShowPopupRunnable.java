package com.norvenia.photolab.controls.tutorial;

import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Shows a tutorial popup over its anchor, covering it from the anchor's top-left corner. Two
 * runnables of one tutorial (the same key) are equal, so a queue of pending tasks holds a
 * tutorial once. With dismissOnClick a tap on the tutorial's layout closes it.
 */
public class ShowPopupRunnable implements Runnable {

    public final PopupWindow popup;
    public final View layout;
    public final View anchor;
    public final String key;
    public final boolean dismissOnClick;

    public ShowPopupRunnable(PopupWindow popup, View layout, View anchor, String key, boolean dismissOnClick) {
        this.popup = popup;
        this.layout = layout;
        this.anchor = anchor;
        this.key = key;
        this.dismissOnClick = dismissOnClick;
    }

    @Override
    public void run() {
        // A detached anchor has no window to show in.
        if (popup.isShowing() || anchor.getWindowToken() == null) return;
        if (dismissOnClick) layout.setOnClickListener(v -> popup.dismiss());
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0], location[1]);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ShowPopupRunnable && key.equals(((ShowPopupRunnable) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
