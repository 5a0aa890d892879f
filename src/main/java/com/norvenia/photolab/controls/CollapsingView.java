package com.norvenia.photolab.controls;

import android.view.View;

/** A view that moves with a collapsing app bar, toward the edge(s) of its gravity (Gravity.TOP | LEFT, ...). */
public class CollapsingView {
    public final View view;
    public final int gravity;

    public CollapsingView(View view, int gravity) {
        this.view = view;
        this.gravity = gravity;
    }
}
