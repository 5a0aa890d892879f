/*
 * Shows a header row above a staggered grid of feed documents tied to the composition passed in
 * the arguments, and leads to a pro purchase flow. onViewCreated builds the grid, a scroll-driven
 * fade for the floating button and a GroupRecyclerViewAdapter that puts the header adapter before
 * the content adapter. onActivityCreated starts the feed loader, and createLoader picks the feed
 * type from mRepostFeed. onSuccess fills the content adapter and tells the header whether a feed
 * exists, and onFailure drops the loader and clears that flag. The header's click calls
 * openProCombo, which sends analytics and then runs a configured action or falls back to buyPro.
 */
package com.norvenia.photolab.fragments;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.informe.halloween.R;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.ProCompositionHeaderAdapter;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.adapters.groups.TypedContentAdapter;
import com.norvenia.photolab.ads.AdCellFetcher;
import com.norvenia.photolab.ads.AdCellHolder;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.controls.recycler.FixStaggeredGridLayoutManager;
import com.norvenia.photolab.loaders.FeedLoader;
import com.norvenia.photolab.loaders.RetrofitLoader;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.DocModel;
import com.norvenia.photolab.models.FeedResult;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.photolab.utils.web.WebActionUriParser;
import com.norvenia.stickers.utils.SimpleAnimatorListener;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;

import unnamed.ProCompositionClickListener;

public class ProCompositionFragment extends ToolbarFragment implements RetrofitLoader.Callback {

    public static final String TAG = UtilsCommon.getTag(ProCompositionFragment.class.getSimpleName());
    /**
     * The same id is used by initLoader and destroyLoader, so both calls act on the same feed
     * loader.
     */
    private static final int FEED_LOADER_ID = 78987;
    public CompositionModel mComposition;
    public StaggeredGridLayoutManager mLayoutManager;
    /**
     * When true, createLoader fetches this composition's CHILDREN feed, and taps on grid items
     * stop after the analytics event.
     */
    public boolean mRepostFeed;
    public GroupRecyclerViewAdapter mGroupAdapter;
    public TypedContentAdapter mContentAdapter;
    public ProCompositionHeaderAdapter mHeaderAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pro_composition, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host must be a ToolbarActivity or this cast throws; the activity also supplies the
        // recycled view pool shared below.
        BaseActivity activity = (ToolbarActivity) getHostActivity();
        Context context = requireContext();
        Resources res = context.getResources();

        Bundle args = requireArguments();
        // openProCombo reads legacyId from this model, and createLoader reads its id in repost
        // mode.
        mComposition = args.getParcelable(TemplateModel.EXTRA);
        mRepostFeed = Settings.isProComboRepostFeed(context);

        View button = view.findViewById(android.R.id.button2);
        button.setOnClickListener(new ProCompositionClickListener(this));

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        // Without this, rebinding an item after a change, such as the header's notifyChanged,
        // would play a crossfade.
        itemAnimator.setSupportsChangeAnimations(false);

        int paddingInt = res.getDimensionPixelOffset(R.dimen.mix_new_cell_padding);
        int colNum = res.getInteger(R.integer.mix_col_num);

        // The cast assumes the parent gives this view MarginLayoutParams.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // The decoration below pads every cell by paddingInt on all sides, so the root is pulled
        // outward by paddingInt on the left and on the right.
        lp.setMargins(-paddingInt, 0, -paddingInt, 0);
        view.setLayoutParams(lp);

        mLayoutManager = new FixStaggeredGridLayoutManager(colNum, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setRecycledViewPool(activity.getRecycledViewPool());
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(paddingInt, paddingInt, paddingInt, paddingInt);
            }
        });

        // cell width is the screen width split by column count, minus the spacing
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        // For example, 1080 px wide, 2 columns and 8 px padding give 540 - 8 = 532 px; at a
        // density of 3, 82 dp is 246 px, so a 1920 px screen gives a 1674 px height and a ratio of
        // about 0.318.
        int cellWidth = screenWidth / colNum - paddingInt;
        int cellHeight = screenHeight - UtilsCommon.dpToPx(82);
        float cellAspectRatio = (float) cellWidth / (float) cellHeight;

        // The adapter id is always TEASER's, even when the loader fetches CHILDREN; ad cells come
        // from the shared AdCellFetcher with the COMBO layout.
        mContentAdapter = new TypedContentAdapter(context, cellWidth, AdCellFetcher.getInstance(context),
                FeedFragment.FeedType.TEASER.getAdapterId(), cellAspectRatio, AdCellHolder.Layout.COMBO, false, null, new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View view) {
                // mGroupAdapter is only assigned at the end of onViewCreated, and the fragment may
                // be dead by the time a tap arrives.
                if (UtilsCommon.isDead(ProCompositionFragment.this)
                        || mGroupAdapter == null) {
                    return;
                }

                // NO_POSITION means the holder is being removed; isUiActionBlocked pairs with
                // markUiAction below to ignore repeated taps.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION
                        || ProCompositionFragment.this.isUiActionBlocked()) {
                    return;
                }
                // The header adapter comes first, so a global position must be mapped to the
                // content adapter's own index; any row outside the content adapter is ignored.
                GroupRecyclerViewAdapter.PositionInfo info = mGroupAdapter.getPositionInfo(pos);
                if (info == null
                        || info.groupAdapter != mContentAdapter
                        || info.positionInGroup < 0) {
                    return;
                }
                TypedContent model = mContentAdapter.getItem(info.positionInGroup);
                if (model == null) {
                    return;
                }
                if (!(model instanceof DocModel)) {
                    return;
                }

                CompositionAPI.Doc doc = ((DocModel) model).doc;
                if (doc.isInvalidTemplateModels()) {
                    return;
                }

                // The index inside the content adapter, not the global position, is used for the
                // model and for the click event.
                final CompositionModel item = new CompositionModel(context, doc, "procombo", null, info.positionInGroup);

                AnalyticsEvent.templateClick(context, item.getAnalyticId(), info.positionInGroup, null, null);

                // In repost mode the tap is only recorded; no screen is opened.
                if (mRepostFeed) {
                    return;
                }
                // This is marked before launching, so a second tap while the chooser starts is
                // blocked.
                markUiAction();

                Intent intent = NewPhotoChooserActivity.createIntent(context, item);
                // CLEAR_TOP closes any activities above an existing chooser in the task instead of
                // stacking another one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private boolean visible;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // A staggered grid reports one first-visible position per span, and passing null
                // lets it allocate the array.
                int[] positions = mLayoutManager.findFirstVisibleItemPositions(null);
                int position;
                if (UtilsCommon.isEmpty(positions)) {
                    position = RecyclerView.NO_POSITION;
                } else {
                    // smallest position over all spans
                    position = Integer.MAX_VALUE;
                    for (int spanPosition : positions) {
                        if (spanPosition < position) {
                            position = spanPosition;
                        }
                    }
                    if (position == Integer.MAX_VALUE) {
                        position = RecyclerView.NO_POSITION;
                    }
                }

                // The button shows once the lowest first-visible position is past 0. For example,
                // spans {3, 2} give 2, so it shows; spans {0, 1} give 0, so it hides.
                boolean show = position != RecyclerView.NO_POSITION
                        && position != 0;

                // visible keeps the last requested state, so an animation starts only when that
                // state flips, not on every scroll event; it starts false.
                if (show != visible) {
                    button.clearAnimation();
                    if (show) {
                        if (button.getVisibility() != View.VISIBLE) {
                            // Alpha is zeroed before the view becomes visible so it fades in
                            // instead of appearing at full opacity.
                            button.setAlpha(0f);
                            button.setVisibility(View.VISIBLE);
                        }
                    }
                    button.animate()
                            .alpha(show ? 1f : 0f)
                            .setDuration(300)
                            .setListener(new SimpleAnimatorListener() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    if (UtilsCommon.isDead(ProCompositionFragment.this)) {
                                        return;
                                    }
                                    // The callback captures show for its own run, so only a
                                    // completed fade-out sets GONE and the hidden button no longer
                                    // takes touches.
                                    if (!show) {
                                        button.setVisibility(View.GONE);
                                    }
                                }
                            })
                            .start();
                    visible = show;
                }
            }
        });

        // The order sets the row order: header rows first, then content, which the mapping in the
        // item click relies on.
        ArrayList<GroupAdapter> adapterList = new ArrayList<>(2);
        adapterList.add((mHeaderAdapter = new ProCompositionHeaderAdapter(context, new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View view) {
                openProCombo();
            }
        })));
        adapterList.add(mContentAdapter);
        mGroupAdapter = new GroupRecyclerViewAdapter(TAG, adapterList);
        recyclerView.setAdapter(mGroupAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mGroupAdapter != null) {
            // The view's adapter is released, but the adapter fields stay set on the fragment.
            mGroupAdapter.release();
        }
    }

    /**
     * Does nothing once the fragment is dead; otherwise it sends the button event, then tries the
     * configured pro action and falls back to buyPro.
     */
    public final void openProCombo() {
        if (UtilsCommon.isDead(this)) {
            return;
        }

        FragmentActivity activity = getActivity();
        // Only a BaseActivity host leads to any event or purchase.
        if (activity instanceof BaseActivity) {
            VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(activity);
            EventParams.Builder params = EventParams.newBuilder();
            params.putString("legacyId", AnalyticsEvent.normalizeName(mComposition.legacyId));
            manager.sendEvent("gopro_combo_button", params.build(), false);
            WebActionUriParser.FragmentSubscriptionAndPurchaseActionProcessor actionProcessor = new WebActionUriParser
                    .FragmentSubscriptionAndPurchaseActionProcessor(this, null, "pro_combo") {
                @Override
                public boolean buyPro() {
                    // resolveActivity can return null, for example once the fragment is detached,
                    // and then nothing is logged and false is returned.
                    BaseActivity activity = resolveActivity();
                    if (activity == null) {
                        return false;
                    }
                    AnalyticsEvent.logProComboPurchase(activity, mComposition.legacyId, "demo");
                    return super.buyPro();
                }
            };

            String action = Settings.getProAction(activity, "pro_combo");
            // buyPro runs directly when no action is configured or the parser reports it did not
            // handle the string.
            if (TextUtils.isEmpty(action) || !WebActionUriParser.processString("callback:" + action, actionProcessor)) {
                actionProcessor.buyPro();
            }
        }
    }

    @Override
    public RetrofitLoader<FeedResult, CompositionAPI> createLoader() {
        Context context = requireContext();
        CompositionAPI client = RestClient.getClient(context);

        // Repost mode asks for the CHILDREN of this composition, with its id narrowed to int;
        // otherwise it asks for TEASER with -1 in that slot.
        return new FeedLoader(context, client, mRepostFeed ? FeedFragment.FeedType.CHILDREN : FeedFragment.FeedType.TEASER,
                mRepostFeed ? (int) mComposition.id : -1, -1, null, null, null,
                -1L, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reattaches an existing loader with this id, such as after a configuration
        // change, instead of starting a new load.
        LoaderManager.getInstance(this).initLoader(FEED_LOADER_ID, null, this);
    }

    @Override
    public void onSuccess(Object data) {
        // A null result is treated like an empty list.
        FeedResult result = (FeedResult) data;
        if (UtilsCommon.isDead(this)) {
            return;
        }

        List<TypedContent> modelList = result != null ? result.getList() : null;
        boolean emptyList = UtilsCommon.isEmpty(modelList);

        // hasFeed is true only for a non-empty list, and the header is redrawn only when that
        // value actually changes.
        if (mHeaderAdapter != null
                && mHeaderAdapter.hasFeed != !emptyList) {
            mHeaderAdapter.hasFeed = !emptyList;
            mHeaderAdapter.notifyChanged();
        }

        if (modelList != null) {
            // The grid shows at most 20 items; for example, 35 results become the first 20, as a
            // subList view of the original list.
            if (modelList.size() > 20) {
                modelList = modelList.subList(0, 20);
            }
            // A null list leaves the content adapter as it was, while an empty non-null list is
            // still passed on.
            mContentAdapter.setItems(modelList, 0f);
        }
    }

    @Override
    public void onFailure(Exception exception) {
        // Dropping the loader means a later initLoader with this id creates a new one instead of
        // reusing the failed one.
        LoaderManager.getInstance(this).destroyLoader(FEED_LOADER_ID);

        // Only the header flag is reset; items already in the content adapter stay.
        if (mHeaderAdapter != null
                && mHeaderAdapter.hasFeed) {
            mHeaderAdapter.hasFeed = false;
            mHeaderAdapter.notifyChanged();
        }
    }
}
