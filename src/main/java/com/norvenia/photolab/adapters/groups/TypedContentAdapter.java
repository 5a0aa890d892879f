/*
 * Keeps every item in allItems and derives the shown list, items, in update. Ad items without a
 * loaded cell are dropped there, and originalPositions records each shown item's index in
 * allItems. setItems starts loads for each ad and scroll source and registers with the fetcher
 * when ads are present. onAdsChanged then re-requests loads and rebuilds, and release unregisters.
 * Positions given to getItem, getItemId, view types and binding refer to items, not allItems;
 * getOriginalPosition maps back. Binding fills an ad container from its cell or scroll holder, or
 * sets the title and starts a Glide image load for the other cells.
 */
package com.norvenia.photolab.adapters.groups;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.facebook.ads.NativeAdsManager;
import com.informe.halloween.R;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.ads.AdCellFetcher;
import com.norvenia.photolab.ads.AdCellHolder;
import com.norvenia.photolab.ads.AdScrollHolder;
import com.norvenia.photolab.fragments.AbsContentListFragment;
import com.norvenia.photolab.models.AdScrollModel;
import com.norvenia.photolab.models.AdSource;
import com.norvenia.photolab.models.CategoryModel;
import com.norvenia.photolab.models.DocModel;
import com.norvenia.photolab.models.LinkModel;
import com.norvenia.photolab.models.RepeatModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The one adapter of content lists: effects, categories, docs, links and native ad cells. An ad
 * item shows only once its source has a loaded cell for it; until then (and on "no fill") it is
 * left out of the shown items, so the list has no empty holes.
 */
public class TypedContentAdapter extends GroupAdapter<RecyclerView.ViewHolder> implements AdCellFetcher.AdListener {
    /**
     * View types; TYPE_AD is also the fallback for any item that matches none of the other checks.
     */
    public static final int TYPE_FX = 1, TYPE_CATEGORY = 2, TYPE_DOC = 3, TYPE_LINK = 4, TYPE_AD = 5, TYPE_AD_SCROLL = 6;

    public interface OnBindedCallback {
    }

    public interface OnImageLoadedCallback {
        void onImageLoaded(RecyclerView.ViewHolder holder, long docId, boolean success);
    }

    /** A click listener of effect and doc cells: a tapped doc opens its chooser screen, then the hook hears the touch. */
    public abstract static class FxTouchListener implements OnItemClickListener {
        public final Context context;

        public FxTouchListener(Context context) {
            this.context = context;
        }

        public abstract void onFxTouched(View view, FxDocItemHolder holder);

        @Override
        public void onItemClick(RecyclerView.ViewHolder holder, View view) {
            // Clicks from other holders are ignored entirely, including onFxTouched.
            if (!(holder instanceof FxDocItemHolder)) return;
            // The binding adapter may be an outer GroupRecyclerViewAdapter; then the position is
            // mapped to the owning group and its local position.
            RecyclerView.Adapter<?> adapter = holder.getBindingAdapter();
            int position = holder.getBindingAdapterPosition();
            if (adapter instanceof GroupRecyclerViewAdapter) {
                GroupRecyclerViewAdapter.PositionInfo info = ((GroupRecyclerViewAdapter) adapter).getPositionInfo(position);
                // Outside every group, both are cleared, so no item is found and only onFxTouched
                // runs.
                adapter = info != null ? info.groupAdapter : null;
                position = info != null ? info.positionInGroup : RecyclerView.NO_POSITION;
            }
            // A binding adapter that is not a TypedContentAdapter yields no item.
            TypedContent item = adapter instanceof TypedContentAdapter ? ((TypedContentAdapter) adapter).getItem(position) : null;
            if (item instanceof DocModel) {
                // Only doc items open; the context has to be an Activity here because of the cast.
                AbsContentListFragment.openDoc((Activity) context, (TypedContentAdapter) adapter, position, holder, item, null);
            }
            // Runs for every FxDocItemHolder click, after openDoc for a doc.
            onFxTouched(view, (FxDocItemHolder) holder);
        }
    }

    public final Context context;
    public final int cellWidth;
    public final AdCellFetcher fetcher;
    public final int adapterId;
    public final float adsItemHeightRatio;
    public final AdCellHolder.Layout layout;
    public final boolean mixed;
    public final OnImageLoadedCallback imageLoadedCallback;
    public final OnItemClickListener listener;
    public OnBindedCallback onBindedCallback;
    /** Ad items waiting for a loaded cell. */
    public int adPendingCount;
    public final LayoutInflater inflater;
    public List<TypedContent> allItems = new ArrayList<>();
    /**
     * Kept the same length as originalPositions, since update adds to both together.
     */
    public final List<TypedContent> items = new ArrayList<>();
    public final List<Integer> originalPositions = new ArrayList<>();
    /**
     * Which loaded cell each shown ad item binds; rebuilt on every update.
     */
    public final Map<TypedContent, AdCellHolder> adHolders = new HashMap<>();

    public TypedContentAdapter(Context context, int cellWidth, AdCellFetcher fetcher, int adapterId, float adsItemHeightRatio,
                               AdCellHolder.Layout layout, boolean mixed, OnImageLoadedCallback imageLoadedCallback,
                               OnItemClickListener listener) {
        this.context = context;
        this.cellWidth = cellWidth;
        this.fetcher = fetcher;
        this.adapterId = adapterId;
        this.adsItemHeightRatio = adsItemHeightRatio;
        this.layout = layout;
        this.mixed = mixed;
        this.imageLoadedCallback = imageLoadedCallback;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
    }

    public void setItems(List<TypedContent> list, float aspect) {
        // Null becomes an empty list; otherwise a copy, so later changes to the caller's list do
        // not show here.
        allItems = list == null ? new ArrayList<>() : new ArrayList<>(list);
        boolean hasAds = false;
        for (TypedContent item : allItems) {
            if (item instanceof RepeatModel.AdModel) {
                fetcher.loadIfNeeded(((RepeatModel.AdModel) item).source);
                hasAds = true;
            } else if (item instanceof AdScrollModel) {
                AdSource source = ((AdScrollModel) item).source;
                // One scroll holder per source, kept in the fetcher's map and created only the
                // first time its source is seen.
                if (!fetcher.scrollHoldersBySource.containsKey(source)) {
                    AdScrollHolder holder = new AdScrollHolder(source, new NativeAdsManager(fetcher.appContext, source.adsId,
                            UtilsCommon.isLowEndDevice(context) ? 2 : 4));
                    fetcher.scrollHoldersBySource.put(source, holder);
                    fetcher.loadScrollAds(holder, false);
                }
                hasAds = true;
            }
        }
        // Registers only once, so each fetcher change calls onAdsChanged once for this adapter.
        if (hasAds && !fetcher.listeners.contains(this)) fetcher.listeners.add(this);
        // Rebuilds the shown list even when there are no ads.
        update();
    }

    /** The shown items: every item but the ad items that have no loaded cell (yet). */
    public void update() {
        // All derived state is reset, so each pass starts from allItems alone.
        items.clear();
        originalPositions.clear();
        adHolders.clear();
        adPendingCount = 0;
        // How many cells of each source this pass has handed out, so items of one source get
        // different cells.
        Map<AdSource, Integer> used = new HashMap<>();
        for (int i = 0; i < allItems.size(); i++) {
            TypedContent item = allItems.get(i);
            if (item instanceof RepeatModel.AdModel) {
                AdSource source = ((RepeatModel.AdModel) item).source;
                List<AdCellHolder> holders = fetcher.getHolders(source);
                // Example: three ad items of source S with 2 loaded holders: the first gets
                // holders[0], the second holders[1], the third finds n = 2 ≥ 2, counts as pending
                // and is left out.
                int n = used.containsKey(source) ? used.get(source) : 0;
                if (n >= holders.size()) {
                    adPendingCount++;
                    continue;
                }
                used.put(source, n + 1);
                adHolders.put(item, holders.get(n));
            } else if (item instanceof AdScrollModel) {
                AdScrollHolder holder = fetcher.scrollHoldersBySource.get(((AdScrollModel) item).source);
                // A scroll ad shows only once its manager has loaded; otherwise it is pending and
                // left out.
                if (holder == null || !holder.adsManager.isLoaded()) {
                    adPendingCount++;
                    continue;
                }
            }
            // Non-ad items are always kept.
            items.add(item);
            // Keeps the item's index in allItems for getOriginalPosition.
            originalPositions.add(i);
        }
        // The whole list is redrawn, as items may have been added or dropped anywhere.
        notifyDataSetChanged();
    }

    public void reloadAds() {
        // Stale cells are reloaded before every ad source is requested again, then the shown list
        // is rebuilt.
        fetcher.reloadStale();
        for (TypedContent item : allItems) {
            if (item instanceof RepeatModel.AdModel) fetcher.loadIfNeeded(((RepeatModel.AdModel) item).source);
        }
        update();
    }

    @Override
    public Context getContext() {
        return context;
    }

    /** A source loaded or failed: the other sources of the list may load now. */
    @Override
    public void onAdsChanged(AdSource source) {
        // Every ad source of the list is requested again, not only the one that changed, then the
        // shown list is rebuilt.
        for (TypedContent item : allItems) {
            if (item instanceof RepeatModel.AdModel) fetcher.loadIfNeeded(((RepeatModel.AdModel) item).source);
        }
        update();
    }

    @Override
    public void release() {
        super.release();
        // Stops onAdsChanged from reaching this adapter once released.
        fetcher.listeners.remove(this);
    }

    @Override
    public TypedContent getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public int getOriginalPosition(int position) {
        // Throws for a position outside items, as List.get does.
        return originalPositions.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The row's id comes from the item itself.
        return items.get(position).id;
    }

    @Override
    public int getItemViewType(int position) {
        // The first matching type wins; an item that is none of these gets TYPE_AD.
        TypedContent item = items.get(position);
        if (item instanceof TemplateModel) return TYPE_FX;
        if (item instanceof CategoryModel) return TYPE_CATEGORY;
        if (item instanceof DocModel) return TYPE_DOC;
        if (item instanceof LinkModel) return TYPE_LINK;
        if (item instanceof AdScrollModel) return TYPE_AD_SCROLL;
        return TYPE_AD;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Both ad types inflate item_ad_cell; every other type uses item_fx.
        if (viewType == TYPE_AD) return new AdItemHolder(inflater.inflate(R.layout.item_ad_cell, parent, false), listener);
        if (viewType == TYPE_AD_SCROLL) return new AdScrollItemHolder(inflater.inflate(R.layout.item_ad_cell, parent, false), listener);
        return new FxDocItemHolder(inflater.inflate(R.layout.item_fx, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TypedContent item = items.get(position);
        if (holder instanceof AdItemHolder) {
            ((AdItemHolder) holder).container.removeAllViews();
            // The cell comes from the same update pass that put this item into items.
            adHolders.get(item).bind(((AdItemHolder) holder).container);
        } else if (holder instanceof AdScrollItemHolder) {
            ViewGroup container = ((AdScrollItemHolder) holder).container;
            // Cleared first, as a recycled holder may still hold the previous ad's views.
            container.removeAllViews();
            // The scroll holder of the item's source inflates its view into the container, given
            // this adapter's position.
            fetcher.scrollHoldersBySource.get(((AdScrollModel) item).source).inflateView(inflater, container, position, null);
        } else {
            FxDocItemHolder h = (FxDocItemHolder) holder;
            // Fields a type lacks stay null: a doc has no title, and a link has no image.
            String title = null;
            String image = null;
            if (item instanceof TemplateModel) {
                title = ((TemplateModel) item).title;
                image = ((TemplateModel) item).getPreviewUrl(context);
            } else if (item instanceof CategoryModel) {
                title = LocalizedString.getLocalized(context, ((CategoryModel) item).title);
                image = ((CategoryModel) item).preview;
            } else if (item instanceof DocModel) {
                image = ((DocModel) item).doc.resultUrl;
            } else if (item instanceof LinkModel) {
                title = ((LinkModel) item).url;
            }
            h.titleView.setText(title);
            // Set when the load is requested, not when it finishes.
            h.loaded = true;
            Glide.with(context).load(image).into(h.imageView);
        }
    }

    public static class ClickableHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final OnItemClickListener listener;

        public ClickableHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            this.listener = listener;
            // The whole row takes clicks.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // With a null listener, clicks do nothing.
            if (listener != null) listener.onItemClick(this, v);
        }
    }

    /** A cell of an effect, a category, a doc or a link. */
    public static class FxDocItemHolder extends ClickableHolder {
        public final ImageView imageView;
        public final TextView titleView;
        public boolean loaded;
        public int currentValue;
        public int transitionValue;

        public FxDocItemHolder(View itemView, OnItemClickListener listener) {
            super(itemView, listener);
            imageView = itemView.findViewById(R.id.image);
            titleView = itemView.findViewById(R.id.title);
        }

        public void cancelAnimation() {
            // Stops any animation running on the image view.
            imageView.animate().cancel();
        }
    }

    public static class AdItemHolder extends ClickableHolder {
        public final ViewGroup container;

        public AdItemHolder(View itemView, OnItemClickListener listener) {
            super(itemView, listener);
            // The inflated root serves as the container, so the ad layout's root has to be a
            // ViewGroup for the cast.
            container = (ViewGroup) itemView;
        }
    }

    public static class AdScrollItemHolder extends ClickableHolder {
        public final ViewGroup container;

        public AdScrollItemHolder(View itemView, OnItemClickListener listener) {
            super(itemView, listener);
            // Same as the ad cell: the inflated root is the container the scroll ads are inflated
            // into.
            container = (ViewGroup) itemView;
        }
    }
}
