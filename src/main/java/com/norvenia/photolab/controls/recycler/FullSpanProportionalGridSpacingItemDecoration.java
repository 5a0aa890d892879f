/*
 * Keeps the parent's horizontal gaps and changes only the gap below each cell, which the parent's
 * getItemOffsets takes from getVerticalSpacing.
 */
package com.norvenia.photolab.controls.recycler;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Grid gaps whose vertical gap is the horizontal spacing times ratio. */
public class FullSpanProportionalGridSpacingItemDecoration extends FullSpanGridSpacingItemDecoration {

    public final float ratio;

    public FullSpanProportionalGridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge, int edge,
                                                         boolean includeTop, float ratio) {
        super(spanCount, spacing, includeEdge, edge, includeTop);
        this.ratio = ratio;
    }

    @Override
    public int getVerticalSpacing(View view, RecyclerView parent) {
        // Rounded to whole pixels: spacing 10 with ratio 1.25 gives 12.5, which rounds to 13.
        return Math.round(spacing * ratio);
    }
}
