/*
 * Base for share-option rows: subclasses supply the count and the content of each row, while this
 * class inflates share_item holders, gives every bound row a fixed computed width and resets it to
 * wrap_content on recycle. Clicks are handled in the holder. The adapter hands the holder its
 * listener at bind time, and the holder drops it on recycle. A static timestamp shared by all
 * holders debounces clicks across every share list. Subclasses must call bindItemView from
 * onBindViewHolder, or rows get neither the width nor the listener.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.informe.halloween.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.stickers.adapters.RecycledView;

public abstract class ShareBaseAdapter extends GroupAdapter {

    public final RequestManager requestManager;
    public final OnItemClickListener listener;
    public Context context;

    public final LayoutInflater inflater;
    public final int itemWidth;

    public ShareBaseAdapter(Context context, OnItemClickListener listener) {
        // Glide request manager tied to the context, shared with subclasses to load and clear
        // icons.
        this.requestManager = Glide.with(context);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        // Computed once here and stored in a final field, so this adapter keeps the width of the
        // screen as it was at construction.
        this.itemWidth = computeItemWidth(context);
    }

    @Override
    public boolean isEnabled(int position) {
        // Every position is clickable.
        return true;
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.share_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ShareItemViewHolder(inflater, parent);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        ShareItemViewHolder h = (ShareItemViewHolder) holder;
        super.onViewRecycled(h);
        h.onRecycled();

        // Setting WRAP_CONTENT undoes the fixed width from bindItemView before the holder returns
        // to the pool.
        final ViewGroup.LayoutParams lp = h.itemView.getLayoutParams();
        if (lp != null) {
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            h.itemView.setLayoutParams(lp);
        }
    }

    @Override
    public Object getItem(int position) {
        // Base rows carry no data object; subclasses backed by a list override this.
        return null;
    }

    public void bindItemView(ShareItemViewHolder h, int position) {
        final ViewGroup.LayoutParams lp = h.itemView.getLayoutParams();
        if (lp != null) {
            lp.width = itemWidth;
            h.itemView.setLayoutParams(lp);
        }

        // The listener is set again on every bind because onRecycled clears it.
        h.listener = listener;
    }

    // Width that fits a whole number of items plus a part of the next one
    public static int computeItemWidth(Context context) {
        final Resources res = context.getResources();
        float width = res.getDisplayMetrics().widthPixels
                - res.getDimensionPixelOffset(R.dimen.share_list_padding_horizontal);
        int minWidthPx = res.getDimensionPixelOffset(R.dimen.share_list_min_width);
        float itemsOnScreen = width / minWidthPx;
        int rounded = (int) Math.floor(itemsOnScreen);
        // If only 0.3 of an item or less would remain, one whole item is dropped, so the rows
        // widen and the visible part of the next item stays large.
        if (!(itemsOnScreen - rounded > 0.3)) {
            rounded--;
        }
        // Example: 1080 px screen, 40 px padding and 200 px minimum give width 1040 and 5.2 items;
        // the 0.2 remainder drops rounded from 5 to 4, so 1040 / 4.6 = 226 px, showing four items
        // and 0.6 of a fifth.
        float size = width / (rounded + 0.6f);
        return (int) size;
    }

    public static class ShareItemViewHolder extends RecyclerView.ViewHolder implements RecycledView,
            View.OnClickListener {

        /**
         * Static and volatile, so there is one timestamp for all holders: a second tap on any
         * share item within 1000 ms is ignored.
         */
        public static volatile long lastClickTime;

        public ImageView icon;
        public TextView label;
        public OnItemClickListener listener;

        public ShareItemViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.share_item, parent, false));

            icon = itemView.findViewById(android.R.id.icon);
            label = itemView.findViewById(android.R.id.text1);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onRecycled() {
            listener = null;
        }

        @Override
        public void onClick(View v) {
            final long now = System.currentTimeMillis();
            if (now - lastClickTime < 1000L) {
                return;
            }
            lastClickTime = now;

            // Copied to a local so the null check and the call see the same value even if
            // onRecycled clears the field.
            final OnItemClickListener listener = this.listener;
            if (listener != null) {
                listener.onItemClick(this, v);
            }
        }
    }
}
