package com.norvenia.photolab.controls.statedview;

import android.view.View;

import androidx.annotation.Nullable;

/** The checked state of StatedFrameLayout and CheckableImageView, which the view's drawables follow. */
public final class CheckedState {

    private final View view;

    private boolean checked;

    public CheckedState(View view) {
        this.view = view;
    }

    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            view.refreshDrawableState();
        }
    }

    public boolean isChecked() {
        return checked;
    }

    public void toggle() {
        setChecked(!checked);
    }

    /**
     * The view's drawable state, made with one spare slot, with android:state_checked put in that
     * slot when checked. The state is null while the view's constructor asks for its drawables.
     */
    public static int[] merge(@Nullable CheckedState state, int[] drawableState) {
        if (state != null && state.checked) {
            int i = drawableState.length;
            while (i > 0 && drawableState[i - 1] == 0) i--;
            drawableState[i] = android.R.attr.state_checked;
        }
        return drawableState;
    }
}
