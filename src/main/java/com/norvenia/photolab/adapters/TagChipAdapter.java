/*
 * Shows a row of tag chips: position 0 is always the shared SEARCH_TAG sentinel, and every later
 * position shows items shifted down by one as "#term". A null or empty items list gives no chips
 * at all, the search chip included. Clicks pass the holder to the listener, which can resolve it
 * through getItem.
 */
package com.norvenia.photolab.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.informe.halloween.R;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.utils.Utils;

import java.util.List;

/** The tag chips: a search chip (SEARCH_TAG) first, then "#term" chips. */
public class TagChipAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Sentinel for the search chip, matched by reference in onBindViewHolder rather than by its
     * fields.
     */
    public static final CompositionAPI.Tag SEARCH_TAG = new CompositionAPI.Tag();

    public final LayoutInflater inflater;
    public final OnItemClickListener listener;
    public List<CompositionAPI.Tag> items;

    public TagChipAdapter(Context context, OnItemClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    public CompositionAPI.Tag getItem(int position) {
        if (position == 0) return SEARCH_TAG;
        // Shifted by one for the search chip: position 3 gives items[2]; an index outside items
        // gives null.
        return Utils.isValidIndex(items, position - 1) ? items.get(position - 1) : null;
    }

    public void onItemsChanged(int oldCount) {
        // Redraws every chip, whatever oldCount is.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Two tags give 3 chips, the search chip plus two; null or empty gives 0.
        return items == null || items.isEmpty() ? 0 : items.size() + 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_tag_chip, parent, false);
        RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
        };
        view.setOnClickListener(v -> listener.onItemClick(holder, v));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Position 0 shows the search_tags string; every other chip shows "#" and the tag's term.
        CompositionAPI.Tag tag = getItem(position);
        ((TextView) holder.itemView).setText(tag == SEARCH_TAG ? inflater.getContext().getString(R.string.search_tags) : "#" + tag.term);
    }
}
