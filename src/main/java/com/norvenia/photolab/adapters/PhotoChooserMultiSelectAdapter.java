/*
 * Shows thumbnails of a list of CropNRotateModel, loading each one's source uri with Glide bound
 * to the owning fragment's lifecycle. The list is kept by reference, so this adapter and the
 * caller see the same order. The drag callback and its ItemTouchHelper are built with the adapter.
 * The helper has to be attached to the RecyclerView for drags to happen.
 */
package com.norvenia.photolab.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.informe.halloween.R;
import com.norvenia.photolab.models.CropNRotateModel;

import java.util.List;

/** The photos chosen for a multi-photo effect, in order; dragging an item reorders them. */
public class PhotoChooserMultiSelectAdapter extends RecyclerView.Adapter<PhotoChooserMultiSelectAdapter.ItemViewHolder> {

    public final Fragment owner;
    public final List<CropNRotateModel> models;
    public DragNDropListener dragNDropListener;
    /**
     * Built in the field initializer with this adapter, so the callback can send moves back here.
     */
    public final PhotoChooserMultiSelectDragCallback dragCallback = new PhotoChooserMultiSelectDragCallback(this);
    /**
     * Uses dragCallback, which is initialized on the line before it.
     */
    public final ItemTouchHelper touchHelper = new ItemTouchHelper(dragCallback);

    public PhotoChooserMultiSelectAdapter(Fragment owner, List<CropNRotateModel> models, DragNDropListener listener) {
        this.owner = owner;
        this.models = models;
        this.dragNDropListener = listener;
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_chooser_selected_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        // Reads the model at the bound position from the shared list, then crops the image to fill
        // the icon view.
        Glide.with(owner).load(models.get(position).uriPair.source.uri).centerCrop().into(holder.icon);
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;

        public ItemViewHolder(View itemView) {
            super(itemView);
            // The thumbnail view is looked up by android.R.id.icon in the inflated item layout.
            icon = itemView.findViewById(android.R.id.icon);
        }
    }
}
