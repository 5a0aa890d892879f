/*
 * Abstract base for tabs and screens that show a grid of typed content items (templates,
 * categories, links, docs and ad cells) in a RecyclerView. onViewCreated reads the content type
 * and id from the arguments, picks a staggered or full-span grid with matching spacing, builds the
 * TypedContentAdapter around the shared AdCellFetcher, and then calls the subclass's loadContent.
 * Content is delivered through setContentList, which moves or drops ad rows before handing the
 * list to the adapter. Item clicks go through itemClickListener, which logs analytics and opens
 * the next screen. Views are reported through sendViews, and the collector is flushed on pause.
 */
package com.norvenia.photolab.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.informe.halloween.R;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.CategoryActivity;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.adapters.Enabled;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.TypedContentAdapter;
import com.norvenia.photolab.ads.AdCellFetcher;
import com.norvenia.photolab.ads.AdCellHolder;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.controls.recycler.EmptyRecyclerView;
import com.norvenia.photolab.controls.recycler.FixStaggeredGridLayoutManager;
import com.norvenia.photolab.controls.recycler.FullSpanGridLayoutManager;
import com.norvenia.photolab.controls.recycler.FullSpanGridSpacingItemDecoration;
import com.norvenia.photolab.controls.recycler.FullSpanProportionalGridSpacingItemDecoration;
import com.norvenia.photolab.models.AdScrollModel;
import com.norvenia.photolab.models.CategoryModel;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.DocModel;
import com.norvenia.photolab.models.LinkModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.UltrafastActionBlocker;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.photolab.utils.analytics.ContentViewsCollector;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import unnamed.BundleHelper;
import unnamed.StringHelper;

public abstract class AbsContentListFragment extends ToolbarFragment
        implements MainTabsFragment.OnPageSelectedListener, TypedContentAdapter.OnBindedCallback,
        ContentViewsCollector.SendResolver {

    public static final String logTag = UtilsCommon.getTag(AbsContentListFragment.class.getSimpleName());

    public TypedContentAdapter adapter;
    public RecyclerView.LayoutManager layoutManager;
    public EmptyRecyclerView recyclerView;
    public final UltrafastActionBlocker actionBlocker = new UltrafastActionBlocker();
    /**
     * contentType, contentId and legacyId are copied from the "content_type", "content_id" and
     * "legacy_id" arguments in onViewCreated, and they steer layout, analytics and click routing
     * from then on.
     */
    public int contentType;
    public int contentId;
    public String legacyId;

    /**
     * This fragment is the resolver, so the collected views are reported through sendViews().
     */
    public final ContentViewsCollector<Integer, String> viewsCollector =
            new ContentViewsCollector<>(200, "effects_collector", this, true);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.templ_list, container, false);
        return root;
    }

    /**
     * Tear-down order: the shared fetcher first lets go of this list's ad views, and then the
     * adapter is released, detached and emptied. The null check covers a view destroyed before
     * onViewCreated built the adapter.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AdCellFetcher.getInstance(getContext()).releaseRecyclerViews(recyclerView);
        if (adapter != null) {
            adapter.release();
            recyclerView.setAdapter(null);
            adapter.setItems(null, 0);
        }
    }

    @Override
    public void onPause() {
        FragmentActivity activity = getActivity();
        // Collected views are flushed on every pause, except when the host is a MainActivity whose
        // mWebBannerStopped flag is false.
        if (activity != null && (!(activity instanceof MainActivity) || ((MainActivity) activity).mWebBannerStopped)) {
            viewsCollector.flush();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // category content (2300000)
        if (contentType == 2300000) {
            // refreshAdapter copies the adapter's pending ad count into the fetcher and reloads
            // the ad cells.
            refreshAdapter();
        }
    }

    @Override
    public void scrollToTop() {
        if (UtilsCommon.isDead(this)) {
            return;
        }
        recyclerView.smoothScrollToPosition(0);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ToolbarActivity toolbarActivity = (ToolbarActivity) getHostActivity();
        Resources resources = toolbarActivity.getResources();

        Bundle args = requireArguments();
        contentType = args.getInt("content_type");
        contentId = args.getInt("content_id");
        legacyId = args.getString("legacy_id");
        boolean isMixed = args.getBoolean("is_mixed");

        recyclerView = view.findViewById(R.id.recyclerView);
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        boolean withOriginalTemplateStyle = Settings.withOriginalTemplateStyle(toolbarActivity);
        // With the original template style, every type except 2400000 is staggered. Without it,
        // only mixed lists and category lists (2300000) are staggered. For example, a non-mixed
        // 2200000 list is staggered only when the setting is on.
        boolean staggered = withOriginalTemplateStyle
                ? contentType != 2400000
                : isMixed || contentType == 2300000;

        // 2400000 always gets portrait ad cells. Other types get combo cells when mixed or in
        // original style, and square cells otherwise.
        AdCellHolder.Layout layoutType = contentType == 2400000
                ? AdCellHolder.Layout.PORTRAIT
                : isMixed || withOriginalTemplateStyle
                ? AdCellHolder.Layout.COMBO
                : AdCellHolder.Layout.SQUARE;

        int columnCount = getResources().getInteger(R.integer.grid_col_num);
        layoutManager = staggered
                ? new FixStaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL)
                : new FullSpanGridLayoutManager(toolbarActivity, columnCount);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setRecycledViewPool(toolbarActivity.getRecycledViewPool());
        RecyclerView.ItemDecoration itemDecoration;
        int divider;
        int edge;
        int padding = 0;
        // Each branch sets divider and edge, because the item-width and ad-height math below uses
        // them whichever layout was chosen. Only this 2400000 branch sets a non-zero side padding
        // (edge minus divider).
        if (contentType == 2400000) {
            divider = resources.getDimensionPixelSize((R.dimen.group_grid_divider));
            edge = resources.getDimensionPixelSize((R.dimen.group_grid_edge));
            padding = edge - divider;
            itemDecoration = new FullSpanGridSpacingItemDecoration(columnCount, divider, true, edge, false);
        } else if (staggered) {
            divider = resources.getDimensionPixelSize((R.dimen.effect_grid_divider));
            edge = resources.getDimensionPixelSize((R.dimen.effect_grid_edge));
            int cellPadding;

            int cellTopPadding = resources.getDimensionPixelOffset(R.dimen.mix_new_cell_padding);
            int width = getResources().getDisplayMetrics().widthPixels;
            int cellCount = resources.getInteger(R.integer.mix_col_num);
            // The padded width is rounded up to a multiple of the column count, and the excess
            // becomes the right-hand overhang. For example, with padding 8, width 1080 and 3
            // columns: (16 + 1080) / 3 = 365.33, which rounds up to 366, times 3 is 1098, so
            // cellPadding is 18.
            int requiredWidth = (int) Math.ceil((cellTopPadding * 2 + width) / (float) cellCount) * cellCount;
            cellPadding = requiredWidth - width;

            ViewGroup recyclerParent = (ViewGroup) recyclerView.getParent();
            ViewGroup.LayoutParams lp = recyclerParent.getLayoutParams();
            // Negative side margins widen the list past the screen edges by the cell padding on
            // the left and cellPadding on the right. They are set on the parent when its layout
            // params take margins, and otherwise on the RecyclerView itself.
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) lp).setMargins(-cellTopPadding, 0, -cellPadding, 0);
                recyclerParent.setLayoutParams(lp);
            } else {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
                mlp.setMargins(-cellTopPadding, 0, -cellPadding, 0);
                recyclerView.setLayoutParams(mlp);
            }

            itemDecoration = new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // Every staggered cell gets the same padding on all four sides. The negative
                    // left margin above hides the leftmost cell's outer padding.
                    outRect.set(cellTopPadding, cellTopPadding, cellTopPadding, cellTopPadding);
                }
            };
        } else {
            divider = resources.getDimensionPixelSize((R.dimen.effect_grid_divider));
            edge = resources.getDimensionPixelSize((R.dimen.effect_grid_edge));
            itemDecoration = new FullSpanProportionalGridSpacingItemDecoration(columnCount, divider, false, edge, false, 1F);
        }

        recyclerView.addItemDecoration(itemDecoration);
        // The padding is positive only for 2400000 when edge exceeds divider. clipToPadding false
        // lets cells scroll through the padded area.
        if (padding > 0) {
            recyclerView.setPadding(padding, 0, padding, 0);
            recyclerView.setClipToPadding(false);
        }

        Context appContext = toolbarActivity.getApplicationContext();
        AdCellFetcher adCellFetcher = AdCellFetcher.getInstance(appContext);
        // The fetcher is a per-application singleton, so its weak activity reference is repointed
        // whenever this list is hosted by a different activity.
        if (adCellFetcher.activityRef.get() != toolbarActivity) {
            adCellFetcher.activityRef = new WeakReference<>(toolbarActivity);
        }

        // The usable grid width is the screen width minus both edges plus one divider. The item
        // width passed to the adapter is that width divided by the columns, minus a divider. For
        // example, width 1080, edge 16, divider 8 and 2 columns give 1056, then 528, then 520 px.
        float gridWidth = UtilsCommon.getScreenSize(toolbarActivity).x - (edge << 1) + divider;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The ad cell height ratio is the rounded-up column width (dividers included) over the
        // screen height minus 82 dp. For example, width 1080, divider 8, 2 columns and height 2000
        // at 3x density give 548 / (2000 − 246), which is about 0.31.
        float adsItemHeightRatio = (float) (int) Math.ceil((divider * 2 + metrics.widthPixels) / (float) columnCount)
                / (metrics.heightPixels - UtilsCommon.dpToPx(82));

        adapter = new TypedContentAdapter(toolbarActivity,
                (int) (gridWidth / columnCount - divider),
                adCellFetcher, contentType | contentId,
                adsItemHeightRatio, layoutType, isMixed,
                null, itemClickListener);
        adapter.onBindedCallback = this;
        recyclerView.addRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                // Each recycled holder is handed back to the fetcher, so an ad view does not stay
                // bound to a reused cell.
                adCellFetcher.releaseItemView(holder);
            }
        });

        Bundle extra = new Bundle();
        extra.putInt("content_type", contentType);
        extra.putInt("content_id", contentId);
        extra.putString("legacy_id", legacyId);

        // The adapter exists at this point, so content delivered by the subclass has somewhere to
        // go. An argument requesting a refresh then reloads the ads once.
        loadContent();

        if (BundleHelper.shouldRefresh(args)) {
            refreshAdapter();
        }
    }

    @Override
    public void refreshAdapter() {
        if (UtilsCommon.isDead(this)) {
            return;
        }

        if (adapter != null) {
            // The adapter's pending ad count is pushed into the shared fetcher before the reload,
            // so the fetcher works from this list's count.
            AdCellFetcher.getInstance(adapter.context).pendingCount = adapter.adPendingCount;
            adapter.reloadAds();
        }
    }

    @Override
    public void onUnselected() {}

    /**
     * Sets the list shown. A null list detaches and empties the adapter. Calls made after the view
     * is gone, or before the adapter exists, are ignored.
     */
    public void setContentList(List<TypedContent> contentList) {
        if (UtilsCommon.isDead(this) || adapter == null) {
            return;
        }

        if (contentList == null) {
            recyclerView.setAdapter(null);
            adapter.setItems(null, 0F);
        } else {
            try {
                if (layoutManager instanceof FullSpanGridLayoutManager) {
                    FullSpanGridLayoutManager layoutManager = (FullSpanGridLayoutManager) this.layoutManager;

                    ArrayList<Integer> adsScrollPositions = null;
                    // Records the index of every ad scroll row. Only the full-span grid is
                    // adjusted, and staggered lists pass through unchanged.
                    for (int i = 0; i < contentList.size(); i++) {
                        TypedContent typedContent = contentList.get(i);
                        if (typedContent instanceof AdScrollModel) {
                            if (adsScrollPositions == null) {
                                adsScrollPositions = new ArrayList<>();
                            }
                            adsScrollPositions.add(i);
                        }
                    }
                    // Full-span positions are rebuilt from scratch on each call, so stale rows
                    // from an earlier list never stay full-width.
                    layoutManager.fullSpanPositions.clear();

                    if (!UtilsCommon.isEmpty(adsScrollPositions)) {
                        ArrayList<TypedContent> tmpContents = new ArrayList<>(contentList);
                        int spanCount = layoutManager.getSpanCount();
                        int removed = 0;
                        for (Integer position : adsScrollPositions) {
                            // With more than two columns, ad scroll rows are dropped instead of
                            // being spanned. The removed counter shifts later indices: with ads at
                            // 4 and 9, the code removes index 4 and then index 8.
                            if (spanCount > 2) {
                                tmpContents.remove(position.intValue() - removed);
                                removed++;
                                continue;
                            }
                            // move the ad row to the start of its grid row
                            if (position.intValue() % spanCount != 0) {
                                // Each ad row is moved back to the first cell of its grid row and
                                // marked full-span. With 2 columns, an ad at index 3 moves to
                                // index 2. Moving an item earlier does not shift indices after its
                                // old slot, so the later recorded positions stay valid.
                                TypedContent typedContent = tmpContents.remove(position.intValue());
                                position = position - position % spanCount;
                                tmpContents.add(position, typedContent);
                            }
                            layoutManager.addFullSpanPosition(position);
                        }
                        contentList = tmpContents;
                    }
                }

                float itemWidth = 0F;
                // For 2400000 lists, the first category's preview aspect is passed as the item
                // width. For other lists, or when no category is found, the adapter gets 0.
                if (contentType == 2400000) {
                    for (TypedContent content : contentList) {
                        if (content instanceof CategoryModel) {
                            itemWidth = ((CategoryModel) content).getPreviewAspect();
                            break;
                        }
                    }
                }
                adapter.setItems(contentList, itemWidth);

                // The adapter is reattached only when it is not already set, for example after a
                // null list detached it.
                if (recyclerView.getAdapter() != adapter) {
                    recyclerView.setAdapter(adapter);
                }
                Bundle arguments = getArguments();
                // An empty category list, or an empty list with no arguments, closes the screen.
                // The call is posted and re-checks isDead, because the fragment may have been
                // destroyed before the post runs.
                if ((arguments == null || arguments.getInt("content_type") == 2300000) && contentList.isEmpty()) {
                    Log.w(logTag, "Load category with empty content. Go Home (back)");
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (UtilsCommon.isDead(AbsContentListFragment.this)) {
                                return;
                            }
                            getActivity().finish();
                        }
                    });
                }
            } catch (Throwable e) {
                Bundle arguments = getArguments();
                // Any failure while preparing the list is logged with the category id, or −1 when
                // this is not a category list, and is not rethrown.
                Log.i(logTag, StringHelper.newBuilderString("TemplateGroupId=").append(arguments != null && arguments.getInt("content_type") == 2300000 ? arguments.getInt("content_id", -1) : -1).toString(), e);
            }
        }
    }

    @Override
    public void sendViews(StringBuilder data) {
        // Views of the "recommended" list are logged under that name, and every other list is
        // logged as "categories". The content id is sent as a string.
        AnalyticsEvent.logContentViewed(getContext(), "recommended".equals(legacyId) ? "recommended" : "categories", Integer.toString(contentId), data);
    }

    /**
     * Called once from onViewCreated, after the layout manager and adapter are set up.
     */
    public abstract void loadContent();

    public OnItemClickListener itemClickListener = new OnItemClickListener() {
        @SuppressLint("SwitchIntDef")
        @Override
        @TargetApi(17)
        public void onItemClick(RecyclerView.ViewHolder vh, final View v) {
            // Clicks are dropped when the fragment is dead or not resumed, within the UI-action
            // block window, or when actionBlocker refuses a rapid repeat.
            if (UtilsCommon.isDead(AbsContentListFragment.this)
                    || !isResumed() || isUiActionBlocked()
                    || !actionBlocker.isActionAllowed()) {
                return;
            }

            if (adapter == null) {
                return;
            }

            if (vh instanceof Enabled && !((Enabled) vh).isEnabled()) {
                return;
            }

            // A holder that is being removed or rebound reports NO_POSITION and is ignored.
            int position = vh.getAdapterPosition();

            if (position == RecyclerView.NO_POSITION) {
                return;
            }

            FragmentActivity activity = getActivity();

            // Ad cells are routed to the host's ad click handling and never reach the item lookup
            // below.
            if (vh instanceof TypedContentAdapter.AdItemHolder || vh instanceof TypedContentAdapter.AdScrollItemHolder) {
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).onAdClick("native_cell");
                    markUiAction();
                }
                return;
            }

            TypedContent item = adapter.getItem(position);
            if (item == null) {
                return;
            }

            if (item instanceof TemplateModel) {
                TemplateModel model = (TemplateModel) item;

                AnalyticsEvent.TemplateSelectedFrom from = null;
                // Only tab (2200000), category (2300000) and history (2500000) lists log a
                // template selection. Other types skip the event.
                switch (contentType) {
                    case 2200000:
                        from = AnalyticsEvent.TemplateSelectedFrom.Tab;
                        break;
                    case 2300000:
                        from = AnalyticsEvent.TemplateSelectedFrom.Category;
                        break;
                    case 2500000:
                        from = AnalyticsEvent.TemplateSelectedFrom.History;
                        break;
                }

                if (from != null) {
                    AnalyticsEvent.templateSelected(activity, model.legacyId, from, legacyId, model.isVariants());
                }

                // The selection is logged before the connectivity check, so an offline click is
                // still counted but only shows a toast.
                if (!UtilsCommon.isOnline(activity)) {
                    Utils.showToast(activity, R.string.no_connection, ToastType.MESSAGE);
                    return;
                }
                AdCellFetcher adCellFetcher = AdCellFetcher.instance;
                if (adCellFetcher != null) {
                    adCellFetcher.reloadStale();
                }

                // The category id is passed to the chooser only for category lists, and is null
                // otherwise.
                Integer categoryId = contentType == 2300000 ? contentId : null;
                Intent intent = NewPhotoChooserActivity.createLazyIntent(activity, model, categoryId, Settings.isCameraPhotoChooser(activity, model));

                ToolbarActivity.copyLaunchExtras(getActivity(), intent);

                // Template clicks assume the doc item holder. Its current value is copied into
                // transitionValue before the shared-image transition starts.
                TypedContentAdapter.FxDocItemHolder holder = ((TypedContentAdapter.FxDocItemHolder) vh);
                holder.transitionValue = holder.currentValue;

                Bundle animBundle = Utils.getTransitionBundle(activity, holder.imageView);
                ContextCompat.startActivity(activity, intent, animBundle);

                markUiAction();

            } else if (item instanceof CategoryModel) {
                final CategoryModel model = (CategoryModel) item;

                // The category_selected event is sent only when the category has a non-empty
                // legacy id. Navigation happens either way.
                if (!TextUtils.isEmpty(model.legacyId)) {
                    AnalyticsEvent.CategorySelectedFrom src = AnalyticsEvent.CategorySelectedFrom.CATEGORIES;
                    VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(activity);
                    EventParams.Builder builder = EventParams.newBuilder();
                    builder.putString("groupName", AnalyticsEvent.normalizeName(model.legacyId));
                    builder.putString("from", src.value);
                    manager.sendEvent("category_selected", builder.build(), false);
                }

                markUiAction();
                startActivity(CategoryActivity.createIntent(activity, model));

            } else if (item instanceof LinkModel) {
                if (activity instanceof BaseActivity) {
                    LinkModel linkModel = (LinkModel) item;
                    linkModel.onClick((BaseActivity) activity, AbsContentListFragment.this);
                }
            } else if (item instanceof DocModel) {
                if (vh instanceof TypedContentAdapter.FxDocItemHolder) {
                    // Only history lists tag doc openings with a source.
                    String from = contentType == 2500000 ? "history" : null;
                    if (!openDoc(activity, adapter, position, vh, item, from)) {
                        return;
                    }

                    // The click counts as a UI action only when openDoc actually started the
                    // chooser.
                    markUiAction();
                    AdCellFetcher adCellFetcher = AdCellFetcher.instance;
                    if (adCellFetcher != null) {
                        adCellFetcher.reloadStale();
                    }
                }
            }
        }
    };

    /** Opens a doc cell's chooser screen; false where the doc ignores the click. */
    public static boolean openDoc(Activity activity, TypedContentAdapter adapter, int position,
                                  RecyclerView.ViewHolder vh, TypedContent item, String from) {
        // Deleted docs, cells whose image has not loaded, and docs with invalid template models
        // all return false without starting anything.
        CompositionAPI.Doc doc = ((DocModel) item).doc;
        if (doc.markDeleted) {
            return false;
        }
        final TypedContentAdapter.FxDocItemHolder holder = (TypedContentAdapter.FxDocItemHolder) vh;
        if (!holder.loaded || doc.isInvalidTemplateModels()) {
            return false;
        }

        // The adapter position is mapped through getOriginalPosition, and that index is both
        // stored in the model and logged.
        int originPosition = adapter.getOriginalPosition(position);

        CompositionModel model = new CompositionModel(activity, doc, "mix", null, originPosition);
        model.outdated = true;

        AnalyticsEvent.compositionSelected(activity, model.getAnalyticId(), originPosition, from, null);

        Intent intent = NewPhotoChooserActivity.createLazyIntent(activity, model, null, Settings.isCameraPhotoChooser(activity, model));

        ToolbarActivity.copyLaunchExtras(activity, intent);

        holder.transitionValue = holder.currentValue;

        Bundle animBundle = Utils.getTransitionBundle(activity, holder.imageView);
        ContextCompat.startActivity(activity, intent, animBundle);
        return true;
    }

}
