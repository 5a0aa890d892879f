/*
 * Lists extra photo URIs as circular thumbnails in a RecyclerView. The adapter copies the given
 * list, binds each URI with Glide into a ConstructorVariantViewHolder, and routes taps to one
 * listener. Recycling cancels the image load and detaches the listener.
 */
package com.norvenia.photolab.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.informe.halloween.R;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.adapters.viewholders.ConstructorVariantViewHolder;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.glide.CircleTransform;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;

public class ConstructorExtraPhotosAdapter extends GroupAdapter {
    public static final String TAG = UtilsCommon.getTag(ConstructorExtraPhotosAdapter.class.getSimpleName());
    public final LayoutInflater inflater;
    public final RequestManager requestManager;
    public List<Uri> photos;
    public final OnItemClickListener itemClickListener;
    /**
     * One listener instance shared by every image request.
     */
    public final GlideUtils.OvalOutlineOnLoadSetter<Bitmap> outlineSetter = new GlideUtils.OvalOutlineOnLoadSetter<>();

    public ConstructorExtraPhotosAdapter(Context context, List<Uri> list, OnItemClickListener onItemClickListener) {
        this.requestManager = Glide.with(context);
        this.inflater = LayoutInflater.from(context);
        // The list is copied, so later changes to the caller's list do not reach the adapter.
        this.photos = new ArrayList(list);
        this.itemClickListener = onItemClickListener;
        setHasStableIds(true);
    }

    @Override
    public int getItemViewType(int i) {
        return R.layout.item_constructor_variant;
    }

    @Override
    public int getItemCount() {
        if (UtilsCommon.isEmpty(this.photos)) {
            return 0;
        }
        return this.photos.size();
    }

    /**
     * Ids are the positions, so ids follow the index rather than the photo.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    /**
     * No row can be selected.
     */
    @Override
    public boolean isItemSelectable(int i) {
        return false;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        ConstructorVariantViewHolder constructorVariantViewHolder = (ConstructorVariantViewHolder) viewHolder;
        Uri uri = getItem(i);
        if (uri != null) {
            ImageView imageView = constructorVariantViewHolder.itemView;
            // The outline provider and any earlier request are cleared before each load, so a
            // reused view does not keep them from its previous photo.
            imageView.setOutlineProvider(null);
            this.requestManager.clear(imageView);
            // RESOURCE caches only the transformed, circle-cropped result on disk; the circle
            // placeholder shows while loading.
            this.requestManager.asBitmap().load(uri).diskCacheStrategy(DiskCacheStrategy.RESOURCE).transform(new CircleTransform()).placeholder(R.drawable.circle_placeholder).listener(this.outlineSetter).into(imageView);
            constructorVariantViewHolder.onItemClickListener = this.itemClickListener;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new ConstructorVariantViewHolder(this.inflater, viewGroup);
    }

    /**
     * Cancels the load and detaches the listener so a reused view cannot show a stale photo or
     * raise taps.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        ConstructorVariantViewHolder constructorVariantViewHolder = (ConstructorVariantViewHolder) viewHolder;
        super.onViewRecycled(constructorVariantViewHolder);
        this.requestManager.clear(constructorVariantViewHolder.itemView);
        constructorVariantViewHolder.onItemClickListener = null;
    }

    @Override
    public Uri getItem(int i) {
        if (!Utils.isValidIndex(this.photos, i)) {
            return null;
        }
        return this.photos.get(i);
    }
}
