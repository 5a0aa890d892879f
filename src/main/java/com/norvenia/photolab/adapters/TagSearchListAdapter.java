/*
 * Lists the tags a search found, one "#term" row each, in the platform's simple_list_item_1
 * layout. Assigning items does not notify the adapter, so the caller has to. Clicks pass the row's
 * holder to the listener, which can map it to a tag with getItem.
 */
package com.norvenia.photolab.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.utils.Utils;

import java.util.Collections;
import java.util.List;

/** The hashtags a search found, one "#term" row each. */
public class TagSearchListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final LayoutInflater inflater;
    public final OnItemClickListener listener;
    /**
     * Starts as an empty list so the count is 0 before any search result is assigned.
     */
    public List<CompositionAPI.Tag> items = Collections.emptyList();

    public TagSearchListAdapter(Context context, OnItemClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    public CompositionAPI.Tag getItem(int position) {
        // Gives null for a position outside items instead of throwing.
        return Utils.isValidIndex(items, position) ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
        };
        // The captured holder lets the listener read the row's current position.
        view.setOnClickListener(v -> listener.onItemClick(holder, v));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText("#" + items.get(position).term);
    }
}
