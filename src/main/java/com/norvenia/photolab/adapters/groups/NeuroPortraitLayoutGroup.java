/*
 * Shows a list of NeuroLayout entries as square preview tiles, loading each preview through Glide
 * as a static image or as an animated GIF depending on the URL's file extension. Callers assign
 * layouts, selectedId and checkedIds directly, and onBindViewHolder reads all three to set the
 * checked frame and the mark, so a change only shows after a rebind. Each bound holder gets the
 * shared click listener. Recycling clears the Glide request and the listener, so a reused row
 * cannot show a stale image or report a click for an item it no longer shows.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.informe.halloween.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.controls.ProportionalFrameLayout;
import com.norvenia.photolab.models.neuroport.NeuroLayout;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.adapters.RecycledView;
import com.norvenia.stickers.gif.GifDrawable;
import com.norvenia.stickers.utils.GlideUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.HashSet;
import java.util.List;

public class NeuroPortraitLayoutGroup extends GroupAdapter {
    public static final String TAG = UtilsCommon.getTag(NeuroPortraitLayoutGroup.class.getSimpleName());

    public final Context context;
    public final LayoutInflater inflater;
    public final RequestManager glide;
    public final OnItemClickListener listener;
    public List<NeuroLayout> layouts;
    public final int imageSize;

    /**
     * IDs of layouts that get the mark. A layout in this set shows the mark only while it is not
     * the selected one.
     */
    public HashSet<Integer> checkedIds = new HashSet<>();
    /**
     * Starts at -1, which matches no layout unless a layout has that id.
     */
    public int selectedId = -1;

    public NeuroPortraitLayoutGroup(final Context context, OnItemClickListener listener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        glide = Glide.with(context);
        // Used only as the decode size override for static previews. GIF loads ignore it.
        imageSize = context.getResources().getDimensionPixelSize(R.dimen.postprocessing_effect_side_size);
        this.listener = listener;
        // Stable ids come from NeuroLayout.id through getItemId.
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        return UtilsCommon.isEmpty(layouts) ? 0 : layouts.size();
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.neuro_portrait_layout_item;
    }

    @Nullable
    @Override
    public NeuroLayout getItem(int position) {
        return isValidPosition(position) && layouts != null ? layouts.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        NeuroLayout item = getItem(position);
        // Out-of-range positions, or a null list, report NO_ID instead of throwing.
        return item == null ? RecyclerView.NO_ID : item.id;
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
                return new ItemHolder(inflater, parent);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ItemHolder itemHolder = (ItemHolder) holder;
        if (isValidPosition(position)) {
            final NeuroLayout layout = layouts.get(position);

            Utils.setViewTag(itemHolder.image, layout.id);
            // For example, with checkedIds = {5}: if selectedId is 5, item 5 has a checked frame
            // and no mark; if selectedId is 7, item 5 shows the mark and item 7 shows only the
            // checked frame.
            final boolean everVisibleInCarousel = checkedIds.contains(layout.id);
            final boolean selected = selectedId == layout.id;

            // The badge is hidden for every item in this group.
            itemHolder.proBadge.setVisibility(View.GONE);

            itemHolder.frame.setChecked(selected);
            // A ratio of 1 keeps every tile square.
            itemHolder.frame.setRatio(1f);

            itemHolder.selectedMark.setVisibility(selected || !everVisibleInCarousel ? View.GONE : View.VISIBLE);

            String previewUrl = layout.previewUrl;
            Uri previewUri = Utils.parseUri(previewUrl);

            // The choice rests only on the extension taken from the URL. For example, a preview
            // URL ending in ".gif" goes to the GIF branch, and any other URL goes to the static
            // branch.
            boolean gif = Utils.isGif(MimeTypeMap.getFileExtensionFromUrl(previewUrl));
            // Cancels any request still aimed at this recycled ImageView, so an earlier item's
            // image cannot land after the new one.
            glide.clear(itemHolder.image);
            if (!gif) {
                // DATA keeps only the source bytes on disk, so the override size is applied on
                // each decode. The context signature becomes part of the cache key.
                GlideUtils.load(glide, previewUri).signature(UtilsCommon.getGlideSignature(context))
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .dontTransform()
                        .error(R.drawable.image_error_placeholder)
                        .override(imageSize)
                        .into(itemHolder.image);
            } else {
                // This branch uses no override size and no signature, so GIFs decode at their own
                // size.
                glide.as(GifDrawable.class).load(previewUri)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .error(R.drawable.image_error_placeholder)
                        .into(itemHolder.image);
            }

            // Set only for valid positions. An out-of-range bind leaves the holder's previous
            // listener in place.
            itemHolder.listener = listener;
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        final ItemHolder itemHolder = (ItemHolder) holder;
        super.onViewRecycled(itemHolder);
        glide.clear(itemHolder.image);
        itemHolder.listener = null;
    }

    public static class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, RecycledView {
        public final ImageView image;
        public final ProgressBar progress;
        public final View selectedMark;
        public final ProportionalFrameLayout frame;
        public final View proBadge;
        public OnItemClickListener listener;

        public ItemHolder(final LayoutInflater inflater, final ViewGroup parent) {
            super(inflater.inflate(R.layout.neuro_portrait_layout_item, parent, false));
            itemView.getContext();
            // The layout's root must be a ProportionalFrameLayout, or this cast throws.
            frame = (ProportionalFrameLayout) itemView;
            image = itemView.findViewById(android.R.id.icon);

            progress = itemView.findViewById(android.R.id.progress);
            Utils.tintProgressBar(progress);

            selectedMark = itemView.findViewById(android.R.id.icon2);
            proBadge = itemView.findViewById(R.id.neuro_pro);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The listener is null after recycling, so clicks on a row that is not bound are
            // dropped.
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
