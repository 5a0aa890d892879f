package com.norvenia.photolab.controls.statedview;

/** A view that shows a checked state (android:state_checked in its drawables). */
public interface StatedView {
    void setChecked(boolean checked);
}
