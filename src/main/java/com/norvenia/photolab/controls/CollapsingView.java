package com.norvenia.photolab.controls;

import android.view.Gravity;
import android.view.View;

/** A view that moves with a collapsing app bar, toward the edge(s) of its gravity (Gravity.TOP | LEFT, ...). */
public class CollapsingView {
    public final View view;
    public final int gravity;

    public CollapsingView(View view, int gravity) {
        this.view = view;
        this.gravity = gravity;
    }

    /** Moves the view the given part (0 expanded, 1 collapsed) of the way to its edges of its parent. */
    public void apply(float fraction) {
        View parent = (View) view.getParent();
        if (parent == null) return;
        int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        view.setTranslationY(fraction * (vertical == Gravity.TOP ? -view.getTop()
                : vertical == Gravity.BOTTOM ? parent.getHeight() - view.getBottom() : 0));
        view.setTranslationX(fraction * (horizontal == Gravity.LEFT ? -view.getLeft()
                : horizontal == Gravity.RIGHT ? parent.getWidth() - view.getRight() : 0));
    }
}
