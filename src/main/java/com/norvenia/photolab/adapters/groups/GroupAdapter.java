package com.norvenia.photolab.adapters.groups;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.adapters.ComputingLayout;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.stickers.adapters.RecycledView;

/**
 * One group of rows. It works as a RecyclerView adapter of its own, or as a part of a
 * GroupRecyclerViewAdapter (groupRecyclerViewAdapter set), whose rows are the rows of its groups
 * one after the other; then positions are local to the group and changes are told to the outer
 * adapter at the group's offset. View types must be unique across the groups of one outer
 * adapter (the groups use layout ids).
 */
public abstract class GroupAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
        implements ComputingLayout {

    public GroupRecyclerViewAdapter groupRecyclerViewAdapter;

    private RecyclerView recyclerView;

    public Object getItem(int position) {
        return null;
    }

    /** Subclasses name themselves through getTag or getLogTag. */
    public String getTag() {
        return getLogTag();
    }

    public String getLogTag() {
        return getClass().getSimpleName();
    }

    public boolean isValidPosition(int position) {
        return position >= 0 && position < getItemCount();
    }

    public boolean isEnabled(int position) {
        return isValidPosition(position);
    }

    public boolean isItemSelectable(int position) {
        return false;
    }

    @Override
    public void onViewRecycled(@NonNull VH holder) {
        super.onViewRecycled(holder);
        if (holder instanceof RecycledView) {
            ((RecycledView) holder).onRecycled();
        }
    }

    /** The rows changed and their number went from oldCount to getItemCount(). */
    public void notifyGroupChanged(int oldCount) {
        GroupRecyclerViewAdapter outer = groupRecyclerViewAdapter;
        if (outer == null) {
            notifyDataSetChanged();
            return;
        }
        GroupRecyclerViewAdapter.PositionInfo start = outer.getPositionInfo(this, 0);
        if (start == null) {
            outer.notifyDataSetChanged();
            return;
        }
        int newCount = getItemCount();
        int common = Math.min(oldCount, newCount);
        if (common > 0) outer.notifyItemRangeChanged(start.position, common);
        if (newCount > oldCount) {
            outer.notifyItemRangeInserted(start.position + oldCount, newCount - oldCount);
        } else if (oldCount > newCount) {
            outer.notifyItemRangeRemoved(start.position + newCount, oldCount - newCount);
        }
    }

    /** count rows were inserted at the group's position. */
    public void insertGroups(int position, int count) {
        GroupRecyclerViewAdapter outer = groupRecyclerViewAdapter;
        if (outer == null) {
            notifyItemRangeInserted(position, count);
            return;
        }
        GroupRecyclerViewAdapter.PositionInfo info = outer.getPositionInfo(this, position);
        if (info != null) {
            outer.notifyItemRangeInserted(info.position, count);
        } else {
            outer.notifyDataSetChanged();
        }
    }

    @Override
    public boolean isComputingLayout() {
        GroupRecyclerViewAdapter outer = groupRecyclerViewAdapter;
        if (outer != null) return outer.isComputingLayout();
        return recyclerView != null && recyclerView.isComputingLayout();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    /** Leaves the outer adapter; subclasses also drop what they hold. */
    public void release() {
        groupRecyclerViewAdapter = null;
    }
}
