/*
 * Shows image-search tags as single text items. setTags keeps only each tag's text in its own list
 * and redraws everything. Every created view gets a PhotoChooserTagClickListener built with this
 * adapter, so clicks are handled there with access to this adapter's public tags and
 * onTagClickListener.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.informe.halloween.R;
import com.norvenia.photolab.client.ImageSearchAPI;
import com.norvenia.photolab.fragments.PhotoChooserWebTagClickHandler;

import java.util.ArrayList;
import java.util.List;

import unnamed.PhotoChooserTagClickListener;

/** The tags of the image web search, one text item each; a tap searches the tag. */
public class PhotoChooserWebTagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final LayoutInflater inflater;
    /**
     * Owned list of tag texts, rebuilt on each setTags.
     */
    public final List<String> tags = new ArrayList<>();
    public PhotoChooserWebTagClickHandler onTagClickListener;

    public PhotoChooserWebTagAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setTags(List<ImageSearchAPI.Tag> list) {
        // Cleared first so old tags do not stay; an empty list leaves no items.
        tags.clear();
        for (ImageSearchAPI.Tag tag : list) {
            tags.add(tag.text);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView view = (TextView) inflater.inflate(R.layout.photo_chooser_web_tag_item, parent, false);
        // A new click listener per created view; the holder is anonymous as it needs no fields of
        // its own.
        view.setOnClickListener(new PhotoChooserTagClickListener(this));
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(tags.get(position));
    }
}
