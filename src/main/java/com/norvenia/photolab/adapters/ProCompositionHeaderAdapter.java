/*
 * A one-row header group: binding spans the row across every column of a staggered grid and shows
 * text2 only when hasFeed is true. The click on button1 goes to the listener together with the
 * holder. After changing hasFeed, call notifyChanged so row 0 is rebound and text2 follows the new
 * value.
 */
package com.norvenia.photolab.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.informe.halloween.R;
import com.norvenia.photolab.adapters.groups.SingleGroupAdapter;

/** The pro combo teaser's header: what going pro gives, its button, and whether examples follow (hasFeed). */
public class ProCompositionHeaderAdapter extends SingleGroupAdapter<RecyclerView.ViewHolder> {

    public final LayoutInflater inflater;
    public final OnItemClickListener listener;
    /**
     * Read only in onBindViewHolder, so a change shows on the next bind.
     */
    public boolean hasFeed;

    public ProCompositionHeaderAdapter(Context context, OnItemClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    public void notifyChanged() {
        notifyItemChanged(0);
    }

    @Override
    public int getItemViewType(int position) {
        // The layout id serves as the view type for the only row.
        return R.layout.pro_composition_header;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.pro_composition_header, parent, false);
        RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
        };
        // The lambda captures the holder created just above, so the listener receives this row's
        // holder and the clicked button.
        view.findViewById(android.R.id.button1).setOnClickListener(v -> listener.onItemClick(holder, v));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Only a staggered grid's layout params are set to full span; other layout managers keep
        // their own params.
        if (holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams()).setFullSpan(true);
        }
        ((TextView) holder.itemView.findViewById(android.R.id.text2)).setVisibility(hasFeed ? View.VISIBLE : View.GONE);
    }
}
