package com.norvenia.photolab.controls.recycler;

import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * A staggered grid that survives an adapter changed while a layout was pending: the layout pass
 * that finds positions out of range is logged and dropped instead of crashing; the next pass
 * lays the new data out. No predictive animations, which need the old and new data to agree.
 */
public class FixStaggeredGridLayoutManager extends StaggeredGridLayoutManager {

    private static final String TAG = "FixStaggeredGridLM";

    public FixStaggeredGridLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "layout of stale positions dropped", e);
        }
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }

    /** The largest position of a span, or NO_POSITION when there is none. */
    public static int findMax(int[] positions) {
        int max = RecyclerView.NO_POSITION;
        if (positions != null) {
            for (int p : positions) {
                if (p > max) max = p;
            }
        }
        return max;
    }
}
