/*
 * Starts the share render only after the fragment's view has had its first layout pass.
 */
package com.norvenia.photolab.draw;

import android.view.View;
import android.view.ViewTreeObserver;

import unnamed.ShareDrawTransitionRunnable;

/** Once the fragment's view is laid out, ShareDrawTransitionRunnable starts the transition. */
public class ShareDrawTransitionLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final ShareDrawTransitionFragment fragment;
    private final View view;

    public ShareDrawTransitionLayoutListener(ShareDrawTransitionFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public void onGlobalLayout() {
        // A global layout fires on every layout pass. Removing the listener first makes the start
        // happen only once.
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // Posting runs the start after the current layout pass has finished.
        view.post(new ShareDrawTransitionRunnable(this));
    }
}
