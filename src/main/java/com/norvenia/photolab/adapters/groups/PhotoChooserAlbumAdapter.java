/*
 * Lists albums with a thumbnail, a display name and, except for Google Photos albums, an image
 * count. The AsyncDiffSetter built on this adapter calls createDiffCallback to compare the current
 * array with an incoming one. applyDiffResult then swaps the array in, and either dispatches the
 * diff through the group callback or, with no diff, notifies the whole group using the old count.
 * onDataChanged runs after each swap, once notifications are sent.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.informe.halloween.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.controls.AlbumPicker;
import com.norvenia.photolab.diffutil.ArrayDiffUtil;
import com.norvenia.photolab.diffutil.AsyncDiffSetter;
import com.norvenia.photolab.diffutil.GroupAdapterListUpdateCallback;
import com.norvenia.photolab.loaders.DataLoading;
import com.norvenia.photolab.models.AlbumData;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.stickers.adapters.RecycledView;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Album list for the photo chooser. New arrays arrive through applyDiffResult, with or without a
 * precomputed diff.
 */
public class PhotoChooserAlbumAdapter extends GroupAdapter implements DataLoading<AlbumData[]> {

    public final static String TAG = UtilsCommon.getTag(PhotoChooserAlbumAdapter.class.getSimpleName());

    public final LayoutInflater inflater;
    public final RequestManager glide;

    public final Context context;
    public final OnItemClickListener listener;

    /**
     * Runs at the end of every applyDiffResult, after the array is swapped and the adapter
     * notified.
     */
    public Runnable onDataChanged;
    public AlbumData[] albums;

    /**
     * Receives the diff's insert, remove, move and change events for this adapter.
     */
    public final GroupAdapterListUpdateCallback updateCallback;
    public final AsyncDiffSetter<AlbumData[]> diffSetter;

    public PhotoChooserAlbumAdapter(final Context context, LifecycleOwner owner, RequestManager glide,
                                    OnItemClickListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.glide = glide;
        this.listener = listener;

        // Bound to the owner's lifecycle, with this adapter as its DataLoading target.
        this.diffSetter = new AsyncDiffSetter<>(owner, this);
        this.updateCallback = new GroupAdapterListUpdateCallback(this);
    }

    @Override
    public DiffUtil.Callback createDiffCallback(AlbumData[] newData) {
        return new ArrayDiffUtil<>(albums, newData);
    }

    @Override
    public void applyDiffResult(AlbumData[] data, DiffUtil.DiffResult diffResult) {
        // The count must be read before the swap, because notifyGroupChanged needs the old size.
        // For example, when 3 albums are replaced by 5, it receives 3.
        final int count = getItemCount();
        // Assigned before dispatching, so any rebind triggered by the notifications reads the new
        // array.
        albums = data;

        if (diffResult != null) {
            diffResult.dispatchUpdatesTo(updateCallback);
        } else {
            notifyGroupChanged(count);
        }

        if (onDataChanged != null) {
            onDataChanged.run();
        }
    }

    @Override
    public boolean canLoadMore() {
        // Becomes true once any array has been applied, even an empty one.
        return albums != null;
    }

    @Override
    public int getItemCount() {
        return albums == null ? 0 : albums.length;
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.photo_chooser_album_item;
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    public boolean isValidPosition(int position) {
        return position >= 0 && position < getItemCount();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            default:
                return new AlbumHolder(inflater, parent);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AlbumHolder albumHolder = (AlbumHolder) holder;
        // Clears the previous thumbnail request before this row is reused.
        glide.clear(albumHolder.thumbnail);

        // getItem returns null out of range, so binding relies on RecyclerView passing valid
        // positions.
        AlbumData album = getItem(position);

        albumHolder.title.setText(AlbumPicker.getAlbumDisplayName(context, album.albumName));

        // Google Photos albums hide the count entirely, rather than showing zero.
        if (album.isGooglePhotosAlbum) {
            albumHolder.count.setVisibility(View.GONE);
        } else {
            albumHolder.count.setVisibility(View.VISIBLE);
            albumHolder.count.setText(Integer.toString(album.count));
        }

        // With an empty URI no request is made and the old bitmap is removed, so a recycled row
        // shows blank.
        if (UtilsCommon.isEmpty(album.uri)) {
            albumHolder.thumbnail.setImageBitmap(null);
        } else {
            // No disk cache and no animation. The error drawable covers URIs that fail to decode.
            glide.load(album.uri)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .error(R.drawable.stckr_ic_image_corrupted)
                    .centerCrop()
                    .listener(new GlideUtils.AndroidResRequestListener())
                    .into(albumHolder.thumbnail);
        }

        albumHolder.listener = listener;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        AlbumHolder albumHolder = (AlbumHolder) holder;
        super.onViewRecycled(albumHolder);
        glide.clear(albumHolder.thumbnail);
        albumHolder.listener = null;
    }

    @Override
    public AlbumData getItem(int position) {
        // Returns null for a negative position, a position past the end, or a null array.
        return position >= 0 && position < getItemCount() ? albums[position] : null;
    }

    public static class AlbumHolder extends RecyclerView.ViewHolder implements View.OnClickListener, RecycledView {

        public OnItemClickListener listener;
        public final ImageView thumbnail;
        public final TextView title;
        public final TextView count;

        public AlbumHolder(final LayoutInflater inflater, final ViewGroup parent) {
            super(inflater.inflate(R.layout.photo_chooser_album_item, parent, false));
            thumbnail = itemView.findViewById(android.R.id.icon);
            title = itemView.findViewById(android.R.id.text1);
            count = itemView.findViewById(android.R.id.text2);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClick(this, v);
            }
        }

        @Override
        public void onRecycled() {
            listener = null;
        }
    }
}
