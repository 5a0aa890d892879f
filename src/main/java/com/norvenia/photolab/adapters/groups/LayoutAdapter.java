/*
 * A group of zero or one row that inflates a fixed layout and binds nothing. setVisible flips the
 * count between 1 and 0 and reports it through notifyGroupChanged, so an outer adapter inserts or
 * removes just that row. The layout id serves as both view type and item id. Each holder wires
 * clicks on the whole row, or on the clickId view, to the listener and then the callback. The
 * public constructors set one or the other.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.adapters.OnItemClickListener;

/**
 * One row made of a fixed layout, shown while visible. A click on the row, or on the view with
 * clickId when one is given, goes to the listener or the callback.
 */
public class LayoutAdapter extends GroupAdapter<LayoutAdapter.LayoutAdapterHolder> {

    public interface Callback {
        void onLayoutClicked(View view);
    }

    public final LayoutInflater inflater;
    /**
     * Layout resource id, also used as view type and item id.
     */
    public final int layout;
    @Nullable
    public final Integer clickId;
    @Nullable
    public final OnItemClickListener listener;
    @Nullable
    public final Callback callback;
    /**
     * Starts visible, so a new adapter has one row.
     */
    public boolean visible = true;

    public LayoutAdapter(Context context, int layout, OnItemClickListener listener) {
        this(context, layout, null, listener, null);
    }

    public LayoutAdapter(Context context, int layout, @Nullable Integer clickId, OnItemClickListener listener) {
        this(context, layout, clickId, listener, null);
    }

    public LayoutAdapter(Context context, int layout, Callback callback) {
        this(context, layout, null, null, callback);
    }

    private LayoutAdapter(Context context, int layout, @Nullable Integer clickId,
                          @Nullable OnItemClickListener listener, @Nullable Callback callback) {
        this.inflater = LayoutInflater.from(context);
        this.layout = layout;
        this.clickId = clickId;
        this.listener = listener;
        this.callback = callback;
    }

    public void setVisible(boolean visible) {
        // Nothing is reported when the value does not change.
        if (this.visible == visible) return;
        // The count is taken before the flip: hiding goes from 1 to 0, so notifyGroupChanged(1)
        // removes one row; showing calls notifyGroupChanged(0) and inserts one.
        int oldCount = getItemCount();
        this.visible = visible;
        notifyGroupChanged(oldCount);
    }

    @Override
    public int getItemCount() {
        return visible ? 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Each LayoutAdapter's layout id tells the outer adapter which group creates its holder.
        return layout;
    }

    @Override
    public long getItemId(int position) {
        // The only row's id is its layout id.
        return layout;
    }

    @NonNull
    @Override
    public LayoutAdapterHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new LayoutAdapterHolder(inflater.inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull LayoutAdapterHolder holder, int position) {
    }

    public class LayoutAdapterHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public LayoutAdapterHolder(View itemView) {
            super(itemView);
            // If clickId names no view in the layout, the row gets no click handler at all.
            View clickView = clickId == null ? itemView : itemView.findViewById(clickId);
            if (clickView != null) clickView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The listener runs first, then the callback; a null one is skipped.
            if (listener != null) listener.onItemClick(this, view);
            if (callback != null) callback.onLayoutClicked(view);
        }
    }
}
