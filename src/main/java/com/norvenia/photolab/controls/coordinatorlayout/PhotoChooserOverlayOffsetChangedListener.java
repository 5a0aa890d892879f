package com.norvenia.photolab.controls.coordinatorlayout;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.norvenia.photolab.controls.CollapsingView;
import com.norvenia.photolab.controls.ViewVisibilitySwitcher;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Follows the photo chooser's app bar: the large preview (frameLayout) shows until the bar is
 * collapsed, then the small overlay card (cardView) does (through switcher); collapsingViews move
 * to their edges as the bar collapses; with correction on, the card keeps to the middle of what
 * is left of the bar. Each offset goes on to offsetChangedListener, and the bar's state
 * (EXPANDED, COLLAPSED or IDLE between) to onStateChangeListener: on a change, or on every offset
 * unless skipNotifyStatic. verticalOffset is the last offset seen (Integer.MIN_VALUE: none yet).
 */
public class PhotoChooserOverlayOffsetChangedListener implements AppBarLayout.OnOffsetChangedListener {

    public enum State {EXPANDED, IDLE, COLLAPSED}

    public interface OnStateChangeListener {
        void onStateChange(State state);
    }

    public final Activity activity;
    /** The effect takes several photos. */
    public final boolean multi;

    public boolean enableCorrection = true;
    /** Side of the overlay card in the collapsed bar. */
    public int topToolbarSideSize;
    /** True when the card's image fell back to the stub. */
    @Nullable
    public AtomicBoolean stubImage;
    @Nullable
    public View cardView;
    @Nullable
    public ImageView ivOverlay;
    @Nullable
    public View frameLayout;
    @Nullable
    public List<CollapsingView> collapsingViews;
    @Nullable
    public AppBarLayout appBarLayout;
    @Nullable
    public CoordinatorLayout coordinatorLayout;
    @Nullable
    public CollapsingToolbarLayout collapsingToolbarLayout;
    /** Side of the large preview. */
    public int actionToolbarSideSize;
    public boolean skipNotifyStatic;
    public int toolbarHeight;
    /** Added to the bar's offset before the collapsed part is worked out. */
    public int barOffset;
    @Nullable
    public AppBarLayout.OnOffsetChangedListener offsetChangedListener;
    @Nullable
    public ViewVisibilitySwitcher switcher;
    @Nullable
    public OnStateChangeListener onStateChangeListener;
    public int verticalOffset = Integer.MIN_VALUE;
    @Nullable
    public State state;

    public PhotoChooserOverlayOffsetChangedListener(Activity activity, boolean multi) {
        this.activity = activity;
        this.multi = multi;
    }

    @Override
    public void onOffsetChanged(AppBarLayout bar, int offset) {
        if (offset == verticalOffset || bar == null || UtilsCommon.isDead(activity)) return;
        verticalOffset = offset;
        if (offsetChangedListener != null) offsetChangedListener.onOffsetChanged(bar, offset);

        int range = bar.getTotalScrollRange();
        int collapsedBy = -(offset + barOffset);
        float fraction = range > 0 ? Math.max(0f, Math.min(1f, collapsedBy / (float) range)) : 0f;
        if (collapsingViews != null) {
            for (CollapsingView view : collapsingViews) view.apply(fraction);
        }
        if (cardView != null) cardView.setTranslationY(enableCorrection ? collapsedBy / 2f : 0f);

        State newState = collapsedBy <= 0 ? State.EXPANDED : fraction >= 1f ? State.COLLAPSED : State.IDLE;
        if (switcher != null) switcher.setFirstVisible(newState != State.COLLAPSED);
        boolean changed = newState != state;
        state = newState;
        if (onStateChangeListener != null && (changed || !skipNotifyStatic)) onStateChangeListener.onStateChange(newState);
    }
}
