/*
 * Flattens several GroupAdapters into one RecyclerView adapter. Each call's position is mapped to
 * the owning group and a local position by adding up the groups' item counts in list order. The
 * call is then forwarded to that group. The mapping is recomputed on every call, so groups may
 * change their counts as long as they report it. The view-type-to-group map is filled in
 * getItemViewType, which RecyclerView calls before it asks onCreateViewHolder for that type, so
 * creation and recycling reach the group that reported the type. The constructor links every group
 * back to this adapter for their change notices, and release undoes that.
 */
package com.norvenia.photolab.adapters;

import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.adapters.groups.GroupAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the rows of its groups one after the other. Each call is passed to the group that owns
 * the position, with the position inside that group; view types (layout ids) tell which group
 * creates and recycles a holder.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class GroupRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ComputingLayout {

    // Result of both position lookups: the outer position, the owning group and the position
    // inside it.
    public static final class PositionInfo {
        /** The position in this adapter. */
        public final int position;
        public final GroupAdapter groupAdapter;
        public final int positionInGroup;

        public PositionInfo(int position, GroupAdapter groupAdapter, int positionInGroup) {
            this.position = position;
            this.groupAdapter = groupAdapter;
            this.positionInGroup = positionInGroup;
        }
    }

    public final String tag;
    // A copy of the caller's list, so later changes to that list do not reorder or add groups
    // here.
    public final List<GroupAdapter> groups;
    // Filled lazily by getItemViewType; a view type reported by two groups maps to whichever
    // reported it last.
    private final SparseArray<GroupAdapter> groupsByViewType = new SparseArray<>();
    // Set only while attached; isComputingLayout reads it.
    private RecyclerView recyclerView;

    public GroupRecyclerViewAdapter(String tag, List<? extends GroupAdapter> groups) {
        this.tag = tag;
        this.groups = new ArrayList<>(groups);
        for (GroupAdapter group : this.groups) {
            // Gives each group the outer adapter it tells its changes to, at its own offset.
            group.groupRecyclerViewAdapter = this;
        }
    }

    /** The group and local position of a position of this adapter, or null when out of range. */
    @Nullable
    public PositionInfo getPositionInfo(int position) {
        // Negative positions are rejected before the scan; positions at or past the total count
        // fall through to null below.
        if (position < 0) return null;
        int start = 0;
        for (GroupAdapter group : groups) {
            int count = group.getItemCount();
            // Example: groups of 3 and 2 rows, position 4: the first group covers 0..2 (4 < 3
            // fails), start becomes 3, then 4 < 5 holds, giving the second group at local position
            // 1.
            if (position < start + count) {
                return new PositionInfo(position, group, position - start);
            }
            start += count;
        }
        return null;
    }

    /** Where a position of one group sits in this adapter, or null for a group not in it. */
    @Nullable
    public PositionInfo getPositionInfo(GroupAdapter group, int positionInGroup) {
        if (positionInGroup < 0) return null;
        int start = 0;
        for (GroupAdapter g : groups) {
            // Groups are matched by identity, and the group's own count is not checked, so a local
            // position past its end still gets an outer position.
            if (g == group) {
                // Example: a group after one of 3 rows, local position 0, maps to outer position
                // 3.
                return new PositionInfo(start + positionInGroup, group, positionInGroup);
            }
            start += g.getItemCount();
        }
        return null;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (GroupAdapter group : groups) {
            count += group.getItemCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        PositionInfo info = requireInfo(position);
        int viewType = info.groupAdapter.getItemViewType(info.positionInGroup);
        // Records which group owns this view type, so onCreateViewHolder and onViewRecycled can
        // find it later.
        groupsByViewType.put(viewType, info.groupAdapter);
        return viewType;
    }

    @Override
    public long getItemId(int position) {
        PositionInfo info = getPositionInfo(position);
        // Unlike binding, an out-of-range position gives NO_ID instead of throwing.
        return info == null ? RecyclerView.NO_ID : info.groupAdapter.getItemId(info.positionInGroup);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        GroupAdapter group = groupsByViewType.get(viewType);
        // Only types already returned by getItemViewType are known here.
        if (group == null) throw new IllegalStateException(tag + ": no group for view type " + viewType);
        return group.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        PositionInfo info = requireInfo(position);
        info.groupAdapter.onBindViewHolder(holder, info.positionInGroup);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        PositionInfo info = requireInfo(position);
        info.groupAdapter.onBindViewHolder(holder, info.positionInGroup, payloads);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // Looks up by view type rather than by position, since a recycled holder may no longer
        // have a valid position.
        GroupAdapter group = groupsByViewType.get(holder.getItemViewType());
        if (group != null) {
            group.onViewRecycled(holder);
        } else {
            Log.w(tag, "no group recycles view type " + holder.getItemViewType());
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    @Override
    public boolean isComputingLayout() {
        // Reports false while detached.
        return recyclerView != null && recyclerView.isComputingLayout();
    }

    /** Releases every group; they no longer tell this adapter of their changes. */
    public void release() {
        for (GroupAdapter group : groups) {
            // Each group drops its link to this adapter, so later group changes no longer notify
            // it.
            group.release();
        }
    }

    // Shared by view type and binding, which need a valid position; out of range throws with the
    // tag and current count.
    private PositionInfo requireInfo(int position) {
        PositionInfo info = getPositionInfo(position);
        if (info == null) {
            throw new IndexOutOfBoundsException(tag + ": position " + position + " of " + getItemCount());
        }
        return info;
    }
}
