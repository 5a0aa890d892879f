/*
 * A GridLayoutManager whose span size lookup gives a row the full span count when its adapter
 * position is in fullSpanPositions, and one span otherwise; positions are added through
 * addFullSpanPosition.
 */
package com.norvenia.photolab.controls.recycler;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

import java.util.HashSet;
import java.util.Set;

/** A grid in which the rows at fullSpanPositions take the whole width. */
public class FullSpanGridLayoutManager extends GridLayoutManager {

    public final Set<Integer> fullSpanPositions = new HashSet<>();

    public FullSpanGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        setSpanSizeLookup(new SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With 3 spans, a position in the set takes all 3 spans and any other position
                // takes 1.
                return fullSpanPositions.contains(position) ? getSpanCount() : 1;
            }
        });
    }

    public void addFullSpanPosition(int position) {
        fullSpanPositions.add(position);
    }
}
