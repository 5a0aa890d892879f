/*
 * Keeps the checked flag in a CheckedState helper, and every Checkable call goes to that helper.
 * When the drawable state is built, the flag is merged in, so selectors can react to it.
 */
package com.norvenia.photolab.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageView;

import com.norvenia.photolab.controls.statedview.CheckedState;

/** An ImageView with a checked state, shown through android:state_checked in its drawables. */
public class CheckableImageView extends AppCompatImageView implements Checkable {

    private final CheckedState checkedState = new CheckedState(this);

    public CheckableImageView(Context context) {
        super(context);
    }

    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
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
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved in the superclass's array for the checked state that
        // CheckedState.merge adds.
        return CheckedState.merge(checkedState, super.onCreateDrawableState(extraSpace + 1));
    }
}
