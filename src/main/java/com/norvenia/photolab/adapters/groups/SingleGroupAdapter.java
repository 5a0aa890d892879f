/*
 * Base for groups showing at most one row. Stable ids are on, and the position itself serves as
 * the id. Subclasses can return 0 from getItemCount to hide the row.
 */
package com.norvenia.photolab.adapters.groups;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.utils.Utils;

public abstract class SingleGroupAdapter<VH extends RecyclerView.ViewHolder> extends GroupAdapter<VH> {

    public SingleGroupAdapter() {
        // Set in the constructor because RecyclerView refuses to change stable ids once observers
        // are registered.
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Positions in range use themselves as the id, others -1; with a count of 0 the range
        // 0..-1 is empty, so every position gets -1.
        return Utils.isInRange(position, 0, getItemCount() - 1) ? position : -1;
    }

    @Override
    public boolean isEnabled(int position) {
        // A position is enabled only inside the current count, so a hidden group has no enabled
        // rows.
        return Utils.isInRange(position, 0, getItemCount() - 1);
    }
}
