package com.norvenia.photolab.draw;

import android.view.View;
import android.view.ViewTreeObserver;

import unnamed.ShareDrawTransitionRunnable;

/** Once the fragment's view is laid out, ShareDrawTransitionRunnable starts the transition. */
public class ShareDrawTransitionFragment$3 implements ViewTreeObserver.OnGlobalLayoutListener {

    public final ShareDrawTransitionFragment this$0;
    private final View view;

    public ShareDrawTransitionFragment$3(ShareDrawTransitionFragment fragment, View view) {
        this$0 = fragment;
        this.view = view;
    }

    @Override
    public void onGlobalLayout() {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        view.post(new ShareDrawTransitionRunnable(this));
    }
}
