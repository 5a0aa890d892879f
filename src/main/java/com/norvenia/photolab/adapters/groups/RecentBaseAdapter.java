/*
 * A group of photo thumbnails kept in recents. Each row is bound to a PhotoChooserViewHolder with
 * a Glide load of its uri and the click listener. setRecents swaps the list and reports the change
 * with the old count, so inside a GroupRecyclerViewAdapter only this group's range is updated. The
 * holder's layout is chosen from the viewType passed to its constructor.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.norvenia.photolab.adapters.MultiChoiceController;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.viewholders.PhotoChooserViewHolder;
import com.norvenia.photolab.models.SizedImageUri;

import java.util.ArrayList;
import java.util.List;

/** The photos picked lately (the recent table), newest first; a subclass picks the item layout. */
public abstract class RecentBaseAdapter extends GroupAdapter {

    public final LayoutInflater inflater;
    public final RequestManager glide;
    public final OnItemClickListener listener;
    public final MultiChoiceController.OnMultiChoiceListener multiChoiceListener;
    /**
     * Must not be null, since getItemCount calls size on it.
     */
    public List<SizedImageUri> recents = new ArrayList<>();

    public RecentBaseAdapter(Context context, LifecycleOwner owner, Bundle savedInstanceState,
                             OnItemClickListener listener, MultiChoiceController.OnMultiChoiceListener multiChoiceListener) {
        this.inflater = LayoutInflater.from(context);
        // Glide requests are tied to the given context.
        this.glide = Glide.with(context);
        this.listener = listener;
        this.multiChoiceListener = multiChoiceListener;
    }

    public void setRecents(List<SizedImageUri> list) {
        // The count is taken before the swap: 5 recents replaced by 3 calls notifyGroupChanged(5),
        // which marks 3 rows changed and removes 2.
        int count = getItemCount();
        // Stored by reference, not copied.
        recents = list;
        notifyGroupChanged(count);
    }

    @Override
    public SizedImageUri getItem(int position) {
        // Gives null for an out-of-range position instead of throwing.
        return position >= 0 && position < getItemCount() ? recents.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return recents.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PhotoChooserViewHolder(inflater, parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        PhotoChooserViewHolder photoHolder = (PhotoChooserViewHolder) holder;
        // Crops the image to fill the holder's icon view.
        glide.load(recents.get(position).uri).centerCrop().into(photoHolder.iconView);
        // Set on every bind, so a reused holder always carries this adapter's listener.
        photoHolder.onItemClickListener = listener;
    }
}
