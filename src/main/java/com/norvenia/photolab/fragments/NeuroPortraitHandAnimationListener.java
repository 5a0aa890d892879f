/*
 * An animator listener built with the view it hides; its only action is in onAnimationEnd.
 */
package com.norvenia.photolab.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/** Hides the tutorial hand when its swing ends. */
public class NeuroPortraitHandAnimationListener extends AnimatorListenerAdapter {
    public final NeuroPortraitLayoutViewFragment fragment;
    public final View handView;

    public NeuroPortraitHandAnimationListener(NeuroPortraitLayoutViewFragment fragment, View handView) {
        this.fragment = fragment;
        this.handView = handView;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // onAnimationEnd also runs after a cancel, so the hand is hidden whether the swing
        // finishes or is cancelled.
        handView.setVisibility(View.GONE);
    }
}
