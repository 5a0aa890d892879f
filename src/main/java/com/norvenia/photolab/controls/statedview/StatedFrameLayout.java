/*
 * Forwards the Checkable calls to a CheckedState, which refreshes the drawable state on a change.
 * onCreateDrawableState then adds the checked flag, so background and foreground selectors pick
 * their checked look.
 */
package com.norvenia.photolab.controls.statedview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

/** A FrameLayout whose drawables (background, foreground) follow its checked state. */
public class StatedFrameLayout extends FrameLayout implements StatedView, Checkable {

    private final CheckedState checkedState = new CheckedState(this);

    public StatedFrameLayout(Context context) {
        super(context);
    }

    public StatedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatedFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setChecked(boolean checked) {
        checkedState.setChecked(checked);
    }

    @Override
    public boolean isChecked() {
        return checkedState.isChecked();
    }

    @Override
    public void toggle() {
        checkedState.toggle();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks the super call for one extra slot, which CheckedState.merge fills with
        // state_checked. checkedState is still null while the super constructor asks for the
        // state, and merge leaves the state as it is then.
        return CheckedState.merge(checkedState, super.onCreateDrawableState(extraSpace + 1));
    }
}
