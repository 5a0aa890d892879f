package com.google.android.material.appbar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * The app's app bar behaviour (in material's package to move the bar through the behaviour's own
 * offset): it tells whether the bar is fully expanded or collapsed, and can move it to a middle
 * position (an offset between 0 and minus the scroll range; 0 means none).
 */
public class CustomBehavior extends AppBarLayout.Behavior {

    private static final long MOVE_MILLIS = 250L;

    public int middlePosition;
    private ValueAnimator animator;

    public CustomBehavior() {
    }

    public CustomBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isExpanded() {
        return getTopAndBottomOffset() == 0;
    }

    public boolean isCollapsed(AppBarLayout bar) {
        return bar != null && getTopAndBottomOffset() <= -bar.getTotalScrollRange();
    }

    public int getMiddlePosition() {
        return middlePosition;
    }

    public void goMiddlePosition(CoordinatorLayout coordinator, AppBarLayout bar) {
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofInt(getTopAndBottomOffset(), middlePosition);
        animator.setDuration(MOVE_MILLIS);
        animator.addUpdateListener(a -> setHeaderTopBottomOffset(coordinator, bar, (Integer) a.getAnimatedValue()));
        animator.start();
    }
}
