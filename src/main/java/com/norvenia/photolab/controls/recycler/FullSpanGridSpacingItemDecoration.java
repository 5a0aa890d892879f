package com.norvenia.photolab.controls.recycler;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Gaps of a grid: spacing between cells, edge at the outer sides when includeEdge (and above the
 * first row when includeTop). Every cell of a row gets the same width; a full-span row keeps only
 * the outer edges.
 */
public class FullSpanGridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    public final int spanCount;
    public final int spacing;
    public final boolean includeEdge;
    public final int edge;
    public final boolean includeTop;

    public FullSpanGridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge, int edge, boolean includeTop) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
        this.edge = edge;
        this.includeTop = includeTop;
    }

    /** The gap below a row. */
    public int getVerticalSpacing(View view, RecyclerView parent) {
        return spacing;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) return;
        int spanIndex = 0;
        int spanSize = 1;
        int groupIndex = position / spanCount;
        if (view.getLayoutParams() instanceof GridLayoutManager.LayoutParams
                && parent.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            spanIndex = lp.getSpanIndex();
            spanSize = lp.getSpanSize();
            groupIndex = ((GridLayoutManager) parent.getLayoutManager()).getSpanSizeLookup()
                    .getSpanGroupIndex(position, spanCount);
        } else {
            spanIndex = position % spanCount;
        }
        int outer = includeEdge ? edge : 0;
        if (spanSize >= spanCount) {
            outRect.left = outer;
            outRect.right = outer;
        } else {
            // each cell's left + right is the same share of 2 * outer + (spanCount - 1) * spacing
            int share = (2 * outer + (spanCount - 1) * spacing) / spanCount;
            outRect.left = outer + spanIndex * (spacing - share);
            outRect.right = share - outRect.left;
        }
        outRect.top = groupIndex == 0 && includeTop ? outer : 0;
        outRect.bottom = getVerticalSpacing(view, parent);
    }
}
