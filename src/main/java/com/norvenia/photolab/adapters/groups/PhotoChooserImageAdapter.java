/*
 * Shows device images as thumbnails from an array of image ids, building each content URI by
 * appending the id to UtilsCommon.getImagesUri() at bind time. New arrays arrive through
 * DataLoading: AsyncDiffSetter diffs them with LongDiffUtil, and applyDiffResult swaps the array
 * in and notifies the adapter. Glide load results update failedIds, which isValidPosition reads,
 * so an image that failed counts as invalid until a later load of the same id succeeds.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.informe.halloween.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.viewholders.PhotoChooserViewHolder;
import com.norvenia.photolab.diffutil.AsyncDiffSetter;
import com.norvenia.photolab.diffutil.GroupAdapterListUpdateCallback;
import com.norvenia.photolab.diffutil.LongDiffUtil;
import com.norvenia.photolab.loaders.DataLoading;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public class PhotoChooserImageAdapter extends GroupAdapter implements DataLoading<long[]> {

    public final static String TAG = UtilsCommon.getTag(PhotoChooserImageAdapter.class.getSimpleName());
    public final OnItemClickListener listener;
    public final LayoutInflater inflater;
    public final RequestManager glide;
    /**
     * Built from the size passed to the constructor, it gives each position the priority used for
     * its thumbnail request.
     */
    public final GlideUtils.PriorityRandomizer priorityRandomizer;
    public final AsyncDiffSetter<long[]> diffSetter;
    public final GroupAdapterListUpdateCallback updateCallback;
    /**
     * Shared by the load listeners and isValidPosition. The check before adding keeps each id in
     * the list at most once.
     */
    public final ArrayList<Long> failedIds = new ArrayList<>();
    public long[] ids;
    public Runnable onDataChanged;

    public PhotoChooserImageAdapter(Context context, LifecycleOwner owner, int size, OnItemClickListener listener) {
        inflater = LayoutInflater.from(context);
        glide = Glide.with(context);
        this.listener = listener;
        priorityRandomizer = new GlideUtils.PriorityRandomizer(size);

        diffSetter = new AsyncDiffSetter<>(owner, this);
        updateCallback = new GroupAdapterListUpdateCallback(this);

        // Stable ids are the image ids themselves, through getItemId.
        setHasStableIds(true);
    }

    @Override
    public DiffUtil.Callback createDiffCallback(long[] newData) {
        return new LongDiffUtil(ids, newData);
    }

    @Override
    public void applyDiffResult(long[] data, DiffUtil.DiffResult diffResult) {
        // Read before the swap, because notifyGroupChanged needs the old size when no diff is
        // supplied.
        final int count = getItemCount();

        ids = data;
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
    public String getLogTag() {
        return TAG;
    }

    @Override
    public Long getItem(int position) {
        // Boxes the id, and returns null for out-of-range positions or a null array.
        return position >= 0 && position < getItemCount() ? (Long) ids[position] : null;
    }

    @Override
    public boolean isValidPosition(int position) {
        final Long item = getItem(position);
        // For example, with ids {10, 11} and 11 failing to load, position 1 becomes invalid and
        // position 0 stays valid.
        return item != null && !failedIds.contains(item);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position);
    }

    @Override
    public boolean canLoadMore() {
        return ids != null;
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.photo_chooser_image_item;
    }

    @Override
    public int getItemCount() {
        return ids == null ? 0 : ids.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            default:
                return new PhotoChooserViewHolder(inflater, parent);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final PhotoChooserViewHolder photoHolder = (PhotoChooserViewHolder) holder;
        glide.clear(photoHolder.iconView);

        // Held as a final local, so the listener records the id bound now, even if the holder
        // shows another image later.
        final Long item = getItem(position);
        Uri uri = ContentUris.withAppendedId(UtilsCommon.getImagesUri(), item);

        glide.asBitmap()
                .load(uri)
                .dontAnimate()
                .priority(priorityRandomizer.getPriority(position))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .error(R.drawable.image_error_placeholder)
                .centerCrop()
                .placeholder(R.color.gray_background)
                .listener(new RequestListener() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                        // The failure is recorded only once per id.
                        if (!failedIds.contains(item)) {
                            failedIds.add(item);
                        }
                        // Returning false lets Glide go on to show the error drawable.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                        // item is a Long, so this calls remove(Object) and removes by value, not
                        // by index.
                        failedIds.remove(item);
                        return false;
                    }
                })
                .into(photoHolder.iconView);

        photoHolder.onItemClickListener = listener;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        final PhotoChooserViewHolder photoHolder = (PhotoChooserViewHolder) holder;
        super.onViewRecycled(photoHolder);
        photoHolder.onItemClickListener = null;
    }
}
