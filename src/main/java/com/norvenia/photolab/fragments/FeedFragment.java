/*
 * Shows one feed of content items in a staggered grid, loaded through loader id 0, with
 * pull-to-refresh, more items fetched when the grid is scrolled to its end, an optional header, a
 * tag strip and a top banner, a banner shown when the server is overloaded, and view tracking for
 * analytics. onViewCreated builds the views and adapters, then onActivityCreated, onShown, onStart
 * and the scroll listener start or restart the loader that createLoader builds. The loader reports
 * back through onSuccess or onFailure, which fill the adapters and update a parent
 * CompositionFragment. The flags active, imageLoaded and updateScheduled decide when
 * impressionRunnable is posted, and loadingMore stops a second page request while one is in
 * flight. startLoading and reloadFeed use refreshLayout, so they rely on onViewCreated having run
 * first.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Interpolator;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.informe.halloween.R;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.ConstructorActivity;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.adapters.groups.LayoutAdapter;
import com.norvenia.photolab.adapters.groups.RepostHeaderAdapter;
import com.norvenia.photolab.adapters.groups.TabFeedHeaderAdapter;
import com.norvenia.photolab.adapters.groups.TypedContentAdapter;
import com.norvenia.photolab.ads.AdCellFetcher;
import com.norvenia.photolab.ads.AdCellHolder;
import com.norvenia.photolab.broadcasts.ConnectionLiveData;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.controls.ComboClipAnimator;
import com.norvenia.photolab.controls.recycler.EmptyRecyclerView;
import com.norvenia.photolab.controls.recycler.FixStaggeredGridLayoutManager;
import com.norvenia.photolab.events.ConfigSettingsChangedEvent;
import com.norvenia.photolab.events.MixLikeEvent;
import com.norvenia.photolab.exceptions.HighLoadServerResponse;
import com.norvenia.photolab.loaders.FeedLoader;
import com.norvenia.photolab.loaders.RetrofitLoader;
import com.norvenia.photolab.models.Banner;
import com.norvenia.photolab.models.DocModel;
import com.norvenia.photolab.models.FeedResult;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.models.config.Content;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.EventBusUtils;
import com.norvenia.photolab.utils.UltrafastActionBlocker;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.photolab.utils.analytics.ContentUniqueFetcher;
import com.norvenia.photolab.utils.analytics.ContentViewsCollector;
import com.norvenia.stickers.utils.UtilsCommon;

import icepick.State;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.FeedAnimationRunnable;
import unnamed.FeedConnectionObserver;
import unnamed.FeedRetryListener;
import unnamed.PageArgs;

/**
 * Acts as the loader's callback, as a page inside tabs, as the receiver of image-load results from
 * the content adapter, and as the sender that ContentViewsCollector calls to report viewed
 * document ids.
 */
public class FeedFragment extends ToolbarFragment implements RetrofitLoader.Callback,
        MainTabsFragment.OnPageSelectedListener,
        TypedContentAdapter.OnImageLoadedCallback,
        ContentViewsCollector.SendResolver<FeedFragment.FeedType, Long> {

    public static final String TAG = UtilsCommon.getTag(FeedFragment.class.getSimpleName());
    public static final Interpolator slowInInterpolator = new LinearOutSlowInInterpolator();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Each successfully loaded image adds its document id here, keyed by feed type. The collector
     * calls back sendViews with this fragment as its resolver, and onStop reads its pending queue.
     */
    public final ContentViewsCollector<FeedType, Long> viewsCollector = new ContentViewsCollector<>(
            200, "combos_collector", this, false);
    /**
     * Read from the arguments in onViewCreated. updateFeedType may later replace SERVER with the
     * type the loader resolved.
     */
    public FeedType feedType;
    public boolean activityCreated;
    /**
     * Holds the loader last returned by startLoading. onShown compares it with loader 0 to tell
     * whether a new load must start, and it is set to null whenever loader 0 is destroyed.
     */
    public Loader loader;
    public EmptyRecyclerView recyclerView;
    public StaggeredGridLayoutManager layoutManager;
    public TypedContentAdapter contentAdapter;
    public LayoutAdapter layoutAdapter;
    public RepostHeaderAdapter repostHeaderAdapter;
    public View tagsContainer;
    public View emptyView;
    public View highLoadContainer;
    public boolean showTags;
    public boolean showTopBanner;
    public GroupRecyclerViewAdapter groupAdapter;
    /**
     * Progress spinner start offset captured before any top padding is applied. applyTopPadding
     * adds its padding to this base value instead of stacking onto an offset it already changed.
     */
    public int progressStartOffset;
    public String hashtag = null;
    /**
     * -1 means not yet read. createLoader fills it once from the "extra_legacy_id" argument.
     */
    public long legacyId = -1L;
    public SwipeRefreshLayout refreshLayout;
    public TabFeedHeaderAdapter tabHeaderAdapter;
    /**
     * Three states: null while a reload is pending, true after a success, and after a failure true
     * only if items were already on screen.
     */
    public Boolean loadSucceeded;
    /**
     * Set when the scroll listener asks for the next page, and cleared by both onSuccess and
     * onFailure. Until then the listener does not ask again.
     */
    public boolean loadingMore = false;
    public int uid;
    @State
    public boolean mIsCelebMode;
    @State
    public FeedMode mFeedMode;
    @State
    public String mCelebQuery;
    public final UltrafastActionBlocker actionBlocker = new UltrafastActionBlocker();
    /**
     * True only for a TAB feed whose last successful load had items and a tags URL. Scrolling then
     * slides the tag strip in and out.
     */
    public boolean hasTabTags;
    public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        // Reused buffer for the last visible position in each span. It is reallocated only when
        // the span count changes.
        public int[] lastPositions;
        // Running vertical scroll distance, used to decide whether the strip, toolbar and tabs
        // should show. It is clamped at 0 and reset to 0 whenever the list can no longer scroll
        // up.
        public int scrolledOffset;
        // Height of the tags list, read once on the first vertical scroll and cached.
        public Integer tagsThreshold;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // The clip animation only matters when an animator exists, so without one scroll-state
            // changes are ignored.
            if (clipAnimator == null || UtilsCommon.isDead(FeedFragment.this)) {
                return;
            }

            boolean idle = newState == RecyclerView.SCROLL_STATE_IDLE;
            if (idle && isEmbeddedInComposition()) {
                return;
            }

            // When the list settles, updateScheduled is set and the pending impression callback is
            // removed, so scheduleDelayedUpdate posts nothing until something clears the flag, and
            // the clip animation restarts on the visible cells. Once scrolling starts, the shared
            // last-animation time is reset and every running cell animation is cancelled and
            // forgotten.
            if (idle) {
                updateScheduled = true;
                mainHandler.removeCallbacks(impressionRunnable);
                clipAnimator.startAnimation(layoutManager, FeedFragment.this.recyclerView);
            } else {
                ComboClipAnimator animator = clipAnimator;
                ComboClipAnimator.lastAnimationTime = 0L;
                for (TypedContentAdapter.FxDocItemHolder holder : animator.holders) {
                    holder.cancelAnimation();
                }
                animator.holders.clear();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (UtilsCommon.isDead(FeedFragment.this)) {
                return;
            }

            // findLastVisibleItemPositions writes one position per span into an array that must
            // match the span count exactly.
            if (lastPositions == null || lastPositions.length != layoutManager.getSpanCount()) {
                lastPositions = new int[layoutManager.getSpanCount()];
            }
            layoutManager.findLastVisibleItemPositions(lastPositions);
            int pos = FixStaggeredGridLayoutManager.findMax(lastPositions);

            if (pos != RecyclerView.NO_POSITION) {
                int itemCount = contentAdapter.getItemCount();
                // Paging is triggered when the furthest visible position across all spans reaches
                // the content adapter's last index. For example, with 20 items it fires once
                // position 19 or later is visible.
                if (itemCount > 0 && pos >= itemCount - 1) {

                    // A load counts as in flight if a page request is already pending, or if
                    // loader 0 exists, is started, and the LoaderManager reports running loaders.
                    boolean loading = loadingMore || !UtilsCommon.isDead(FeedFragment.this) && LoaderManager
                            .getInstance(FeedFragment.this)
                            .hasRunningLoaders() && LoaderManager.getInstance(FeedFragment.this).getLoader(0) != null
                            && LoaderManager.getInstance(FeedFragment.this).getLoader(0).isStarted();
                    if (!loading && LoaderManager.getInstance(FeedFragment.this).getLoader(0) != null) {
                        Loader loader = LoaderManager.getInstance(FeedFragment.this).getLoader(0);
                        if (loader instanceof FeedLoader) {
                            FeedLoader feedLoader = (FeedLoader) loader;
                            // Once the loader reports noMoreData, scrolling to the end does
                            // nothing. Otherwise refreshing is set to true, unlike a
                            // pull-to-refresh or reloadFeed, which set it to false, and
                            // onContentChanged makes the started loader load again.
                            if (!feedLoader.noMoreData) {
                                feedLoader.refreshing = true;
                                feedLoader.onContentChanged();
                                loadingMore = true;
                                refreshLayout.setRefreshing(true);
                            }
                        } else {
                            // Reached only when loader 0 exists but is not a FeedLoader.
                            // initLoader hands back that same loader.
                            startLoading();
                        }
                    }
                }
            }

            // Scroll distance is tracked only when there is something to hide: a parent
            // CompositionFragment's toolbar and tabs, or this feed's own tag strip.
            if (dy != 0 && (getParentFragment() instanceof CompositionFragment || hasTabTags)) {
                scrolledOffset = !recyclerView.canScrollVertically(-1) ? 0 :
                        Math.max(0, scrolledOffset + dy);

                if (tagsThreshold == null) {
                    tagsThreshold = recyclerView.getResources().getDimensionPixelOffset(R.dimen.tags_list_height);
                }

                // Inside a CompositionFragment, only the active page drives the parent's chrome.
                // The toolbar comes back on any upward scroll, but the tabs reappear only near the
                // top. For example, with a 48px threshold, an offset of 300 scrolling up shows the
                // toolbar and keeps the tabs hidden.
                if (getParentFragment() instanceof CompositionFragment) {
                    if (!active) return;
                    ((CompositionFragment) getParentFragment()).setToolbarShown(scrolledOffset <= tagsThreshold || dy < 0);
                    ((CompositionFragment) getParentFragment()).setTabsShown(scrolledOffset <= tagsThreshold);
                } else {
                    // The tag strip follows the toolbar rule: it shows near the top or on any
                    // upward scroll.
                    setTagsVisible(scrolledOffset <= tagsThreshold || dy < 0);
                }

            }
        }
    };
    /**
     * Null unless updateAnimator found feed animation enabled. Each path that uses it checks for
     * null first.
     */
    public ComboClipAnimator clipAnimator;
    /**
     * Created lazily by setTagsVisible and reused, so a new slide cancels the previous one instead
     * of running alongside it.
     */
    public ViewPropertyAnimatorCompat tagsAnimator;
    /**
     * Starts as true for TAB feeds, matching a strip that begins in place, untranslated.
     */
    public boolean tagsShown;

    /**
     * Rejects USER and CHILDREN. The arguments carry the feed type's ordinal, the feed mode and a
     * UID of 0.
     */
    public static FeedFragment newInstance(FeedType feedType, FeedMode feedMode) {

        if (feedType == FeedType.USER || feedType == FeedType.CHILDREN) {
            throw new IllegalArgumentException("feedType");
        }

        FeedFragment fragment = new FeedFragment();
        Bundle args = new Bundle();
        feedType.saveState(args);
        args.putParcelable(FeedMode.EXTRA, feedMode);
        // For TAB feeds this UID becomes the content id in createLoader and is passed to
        // TagsListFragment. Several feed types also send it with view analytics.
        args.putInt("android.intent.extra.UID", 0);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a hashtag feed with a null FeedMode and adds the hashtag name, URL and celebrity-mode
     * settings to the arguments that newInstance created.
     */
    public static FeedFragment newHashtagInstance(FeedType feedType, String name, String url, boolean isCelebMode, String query) {
        FeedFragment fragment = FeedFragment.newInstance(feedType, null);
        fragment.hashtag = name;
        Bundle args = fragment.getArguments();
        args.putString("extra_hashtag", name);
        args.putString("extra_hashtag_url", url);
        args.putBoolean("is_celeb_mode", isCelebMode);
        args.putString("celeb_query", query);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the FeedLoader for loader id 0. Its inputs come from the arguments, the parent
     * CompositionFragment's arguments and this fragment's fields, so a recreated fragment rebuilds
     * an equivalent loader.
     */
    @Override
    public RetrofitLoader<FeedResult, CompositionAPI> createLoader() {
        Bundle args = getArguments();
        Context context = getContext();
        // Only the TAB branch below reads this UID as a content id. It is also passed to
        // FeedLoader unchanged for every type.
        int uid = args.getInt("android.intent.extra.UID");
        // This local String, from "legacy_id", is separate from the field this.legacyId, a long
        // read from "extra_legacy_id". Both are passed to FeedLoader.
        String legacyId = args.getString("legacy_id");
        String hashtagUrl = feedType == FeedType.HASHTAG_URL ?
                args.getString("extra_hashtag_url") : null;

        // TAB feeds use their UID as the content id. Every other type starts from -1 and, inside a
        // CompositionFragment, uses the parent's "content_id" argument instead.
        int contentId = feedType == FeedType.TAB ? uid : -1;

        if (feedType != FeedType.TAB && getParentFragment() instanceof CompositionFragment) {
            Fragment fragment = ((CompositionFragment) getParentFragment());
            Bundle parentArgs = fragment.getArguments();
            contentId = parentArgs != null ? parentArgs.getInt("content_id", -1) : -1;
        }

        // Hashtag feeds send the fixed value "hashtag". CATEGORY and TAB send their own
        // "legacy_id" argument. All other types take "legacy_id" from the parent
        // CompositionFragment's arguments, or null when there is no such parent or it has no
        // arguments.
        String legacyIdParent;
        switch (feedType) {
            case HASHTAG_RECENT:
            case HASHTAG_BEST:
            case HASHTAG_URL:
                legacyIdParent = "hashtag";
                break;
            case CATEGORY:
                legacyIdParent = legacyId;
                break;
            case TAB:
                legacyIdParent = legacyId;
                break;
            default:
                legacyIdParent = getParentFragment() instanceof CompositionFragment
                        && ((CompositionFragment) getParentFragment()).getArguments() != null ?
                        ((CompositionFragment) getParentFragment()).getArguments().getString("legacy_id") : null;
                break;
        }

        // Fills the field only if it is still empty, so a value set directly by newHashtagInstance
        // wins. An absent argument becomes "" rather than null.
        if (TextUtils.isEmpty(this.hashtag)) {
            this.hashtag = args.getString("extra_hashtag", "");
        }
        if (this.legacyId == -1L) {
            this.legacyId = args.getLong("extra_legacy_id", -1L);
        }
        // Passes mFeedMode as it is, so a fragment from newHashtagInstance loads with a null mode.
        return new FeedLoader(context,
                RestClient.getClient(context),
                this.feedType, uid,
                contentId,
                legacyIdParent,
                this.hashtag,
                hashtagUrl,
                this.legacyId,
                mFeedMode);
    }

    /**
     * A SERVER feed is resolved to the concrete type its loader reported, or
     * CompositionFragment.DEFAULT_FEED_TYPE when no FeedLoader exists. The result is written back
     * into the arguments so a recreated fragment restores the resolved type instead of SERVER
     * again. A parent page still showing SERVER is switched to it as well.
     */
    public final void updateFeedType() {
        if (FeedType.SERVER == feedType) {
            FeedType savedFeedType = CompositionFragment.DEFAULT_FEED_TYPE;
            Loader loader = LoaderManager.getInstance(this).getLoader(0);
            if (loader != null && loader instanceof FeedLoader) {
                savedFeedType = ((FeedLoader) loader).feedType;
            }

            if (getArguments() != null) {
                savedFeedType.saveState(getArguments());
            }

            feedType = savedFeedType;

            if (getParentFragment() instanceof CompositionFragment) {
                CompositionFragment parentCompositionFragment = (CompositionFragment) getParentFragment();
                // The shared selected type is updated even when the parent's current page is no
                // longer SERVER.
                CompositionFragment.selectedFeedType = savedFeedType;
                if (parentCompositionFragment.mPage == FeedType.SERVER) {
                    parentCompositionFragment.mPage = savedFeedType;
                    parentCompositionFragment.setPage(savedFeedType);
                }

            }
        }
    }

    /**
     * Fills the empty-list view's text, icon and click actions to suit the feed type and mode. It
     * is called again from setFeedMode because the wording differs in EXCLUSIVE mode. Types with
     * no case keep the layout's text.
     */
    public final void updateEmptyState() {
        if (!UtilsCommon.isDead(this) && emptyView != null) {
            TextView textView = emptyView.findViewById(android.R.id.text1);
            if (textView != null) {
                Context context = getContext();
                // In EXCLUSIVE mode the ME and USER cases swap in their exclusive strings and drop
                // the secondary action.
                boolean exclusiveMode = FeedMode.EXCLUSIVE == mFeedMode;
                switch (feedType) {
                    case ME:
                        textView.setText(Utils.fromHtml(Utils.getResString(
                                getResources(),
                                exclusiveMode ? R.string.mixes_empty_me_exclusive : R.string.mixes_empty_me1)));
                        textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_smile, 0, 0);
                        TextView textView2 = emptyView.findViewById(android.R.id.text2);
                        // The second line is hidden in exclusive mode, but its text and click
                        // handler are still set, so switching back to ALL only needs the
                        // visibility change.
                        textView2.setVisibility(exclusiveMode ? View.GONE : View.VISIBLE);
                        textView2.setText(Utils.fromHtml(getString(R.string.mixes_empty_me2)));
                        textView2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (UtilsCommon.isDead(FeedFragment.this)) {
                                    return;
                                }
                                Activity activity = getActivity();
                                // Brings back the existing MainActivity instead of stacking a new
                                // one, because CLEAR_TOP together with SINGLE_TOP reuses the
                                // instance already in the task.
                                Intent intent = MainActivity.buildIntent(activity, 1000, null);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                activity.startActivity(intent);
                            }
                        });

                        // The constructor button is only made visible here. When the setting is
                        // off it keeps whatever visibility the layout gives it.
                        if (Settings.isShowConstructorNewUiProfile(context)) {
                            View constructorButton = emptyView.findViewById(android.R.id.button1);
                            constructorButton.setVisibility(View.VISIBLE);
                            constructorButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Repeated fast taps are dropped while isUiActionBlocked
                                    // reports true, and markUiAction runs before the analytics
                                    // event and the activity launch.
                                    if (UtilsCommon.isDead(FeedFragment.this) || isUiActionBlocked())
                                        return;

                                    markUiAction();
                                    AnalyticsEvent.logConstructorOpen(context, "profile", null);
                                    startActivity(ConstructorActivity.buildIntent(context));
                                }
                            });
                        }
                        break;
                    case USER:
                        textView.setText(Utils.fromHtml(getString(exclusiveMode ?
                                R.string.mixes_empty_user_exclusive :
                                R.string.mixes_empty_user)));
                        // An icon resource of 0 clears that drawable, so in exclusive mode the
                        // text has no icon.
                        textView.setCompoundDrawablesWithIntrinsicBounds(0, exclusiveMode ? 0 : R.drawable.ic_sad, 0, 0);
                        // A null listener removes the finish-on-tap action that an earlier ALL
                        // mode may have attached.
                        textView.setOnClickListener(exclusiveMode ? null : new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (UtilsCommon.isDead(FeedFragment.this)) {
                                    return;
                                }
                                getActivity().finish();
                            }
                        });
                        break;
                    case COLLECTION:
                        textView.setText(R.string.profile_collection_star_hint);
                        textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_add_to_collection_empty, 0, 0);
                        break;
                    case CHILDREN:
                        textView.setText(R.string.mixes_reposts_empty);
                        textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_smile, 0, 0);
                        break;
                    case HASHTAG_RECENT:
                    case HASHTAG_BEST:
                        textView.setText(R.string.search_posts_not_found);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shows the spinner before initLoader. If loader 0 already exists, initLoader returns it
     * instead of creating a new one, so repeated calls do not restart a load already in progress.
     */
    public final void startLoading() {
        refreshLayout.setRefreshing(true);
        loader = LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    /**
     * True only when the parent CompositionFragment's current page is this feed's type.
     */
    public final boolean isCompositionSelected() {
        return getParentFragment() instanceof CompositionFragment
                && ((CompositionFragment) getParentFragment()).getCurrentPage() == feedType;
    }

    /**
     * BEST, TRENDING and RECENT wait until they are the selected composition page. Every other
     * type loads as soon as the activity is created.
     */
    public final boolean shouldLoadImmediately() {
        return (feedType != FeedType.BEST && feedType != FeedType.TRENDING && feedType != FeedType.RECENT)
                || isCompositionSelected();
    }

    /**
     * Returns false, so callers that test it always take their non-embedded path.
     */
    public final boolean isEmbeddedInComposition() {
        return false;
    }

    /**
     * Restarts the whole feed from the beginning, unlike the paging request from the scroll
     * listener.
     */
    public final void reloadFeed() {
        if (UtilsCommon.isDead(this)) return;
        // Resets the result to unknown and hides any overload banner before the new request
        // starts.
        loadSucceeded = null;
        highLoadContainer.setVisibility(View.GONE);
        // An existing FeedLoader is reused: refreshing false marks a full reload rather than a
        // next page, and its changed-document ids are cleared before onContentChanged reloads it.
        Loader loader = LoaderManager.getInstance(this).getLoader(0);
        if (loader instanceof FeedLoader) {
            refreshLayout.setRefreshing(true);
            ((FeedLoader) loader).refreshing = false;
            ((FeedLoader) loader).changedDocIds.clear();
            ((FeedLoader) loader).onContentChanged();
        } else {
            startLoading();
        }

        // TAB feeds also refresh their tag list, if the child fragment is attached.
        if (feedType == FeedType.TAB) {
            Fragment fragment = getChildFragmentManager().findFragmentByTag(TagsListFragment.TAG);
            if (fragment instanceof TagsListFragment) {
                ((TagsListFragment) fragment).refresh();
            }
        }
    }

    /**
     * Loading is deferred until here and gated by activityCreated, so onShown calls that arrive
     * earlier do not start the loader too soon.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activityCreated = true;
        if (shouldLoadImmediately()) {
            startLoading();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feed, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the ad views tied to this RecyclerView and the grouped adapter when the view
        // goes away. The fragment itself may live on and build a new view later.
        AdCellFetcher.getInstance(getContext()).releaseRecyclerViews(recyclerView);
        if (groupAdapter != null) {
            groupAdapter.release();
        }
    }

    /**
     * Called when the loader fails. The loader is destroyed so the next startLoading, onStart or
     * onShown creates a fresh one, and the user sees either the overload banner or a standard
     * error with retry.
     */
    @Override
    public void onFailure(Exception exception) {
        if (UtilsCommon.isDead(this)) return;
        Context context = getContext();
        // The loader is still alive here, so updateFeedType can read the type it resolved before
        // it is destroyed.
        updateFeedType();

        LoaderManager.getInstance(this).destroyLoader(0);
        loader = null;

        // A failure while items are still shown, such as a failed page request, counts as partly
        // successful. For example, 30 items on screen set loadSucceeded to true.
        boolean emptyList = contentAdapter.getItemCount() == 0;
        loadSucceeded = !emptyList;
        // The overload banner appears only when nothing is shown, the device is online, and the
        // error is a HighLoadServerResponse. Any other case hides it and goes through ErrorHandler
        // with a retry listener.
        if (emptyList && UtilsCommon.isOnline(context) && exception instanceof HighLoadServerResponse) {
            highLoadContainer.setVisibility(View.VISIBLE);
            FragmentManager childFragmentManager = getChildFragmentManager();
            Fragment fragment = childFragmentManager.findFragmentById(R.id.highLoadContainer);

            HighLoadWebBannerFragment highLoadWebBannerFragment;
            // A banner fragment already in the container, for example one restored after
            // recreation, is reused instead of being added twice.
            if (fragment instanceof HighLoadWebBannerFragment) {
                highLoadWebBannerFragment = (HighLoadWebBannerFragment) fragment;
            } else {
                highLoadWebBannerFragment = new HighLoadWebBannerFragment();
                Bundle args = new Bundle();
                args.putParcelable(Banner.EXTRA, new Banner("highload", context));
                highLoadWebBannerFragment.setArguments(args);
                FragmentTransaction transaction = childFragmentManager.beginTransaction();
                transaction.add(R.id.highLoadContainer, highLoadWebBannerFragment, HighLoadWebBannerFragment.TAG);
                transaction.commit();
            }
            // The callback is assigned again on every failure because it is a plain field that a
            // restored banner fragment would not have. Retry runs the same path as reloadFeed.
            highLoadWebBannerFragment.callback = new HighLoadWebBannerFragment.Callback() {
                @Override
                public void abandonWebBanner() {
                    highLoadContainer.setVisibility(View.GONE);
                }

                @Override
                public void retryWeb() {
                    reloadFeed();
                }
            };
        } else {
            highLoadContainer.setVisibility(View.GONE);
            ErrorHandler.handle(context, exception, recyclerView, new FeedRetryListener(this), true);
        }

        // Both spinners are stopped and the page request flag is cleared on every failure path, so
        // paging can be tried again.
        refreshLayout.setRefreshing(false);
        loadingMore = false;

        // The parent is told its content failed only when this is its selected page and nothing is
        // shown.
        if (getParentFragment() instanceof CompositionFragment
                && isCompositionSelected() && emptyList) {
            CompositionFragment compositionFragment = (CompositionFragment) getParentFragment();
            compositionFragment.contentLoaded = false;
            compositionFragment.updateProgress();
            compositionFragment.updateErrorState();
        }
    }

    /**
     * Called when the loader delivers a result. It fills the adapters, updates any header,
     * notifies parents, and for TAB feeds decides whether the tag strip shows.
     */
    @Override
    public void onSuccess(Object result) {
        // A null result is treated like an empty list: headers and items are left unchanged, but
        // the spinners are still stopped.
        FeedResult data = (FeedResult) result;
        if (UtilsCommon.isDead(this)) return;

        loadSucceeded = true;
        List<TypedContent> list = data != null ? data.getList() : null;

        // The constructor entry for the ME feed stays hidden until the feed has at least one item.
        if (layoutAdapter != null) {
            layoutAdapter.setVisible(!UtilsCommon.isEmpty(list));
        }

        updateFeedType();

        highLoadContainer.setVisibility(View.GONE);
        // The empty view is attached only after a successful load, so it cannot flash while the
        // first request is pending.
        recyclerView.setEmptyView(emptyView);

        if (!UtilsCommon.isDead(this) && list != null) {
            // Headers are refreshed only when the new list is non-empty, so an empty reload leaves
            // the previous header data in place.
            if (feedType == FeedType.CHILDREN && repostHeaderAdapter != null
                    && list.size() > 0) {
                Loader loader = LoaderManager.getInstance(this).getLoader(0);
                CompositionAPI.User user = loader != null && loader instanceof FeedLoader ?
                        ((FeedLoader) loader).originalAuthor : null;
                // The header's previous item count is captured before the user is set, so
                // notifyGroupChanged can compare the old count with the new one.
                int itemCount = repostHeaderAdapter.getItemCount();
                repostHeaderAdapter.user = user;
                repostHeaderAdapter.notifyGroupChanged(itemCount);
                // The share action is shown once a repost list has loaded. This cast assumes the
                // host is a ToolbarActivity.
                Menu menu = ((ToolbarActivity) getHostActivity()).getToolbarMenu();
                if (menu != null) {
                    MenuItem item = menu.findItem(R.id.menu_share);
                    if (item != null)
                        item.setVisible(true);
                }
            } else if (feedType == FeedType.TAB && tabHeaderAdapter != null
                    && list.size() > 0) {
                // Same before-and-after count pattern as the repost header, using the header
                // options the loader reports for TAB feeds.
                Loader loader = LoaderManager.getInstance(this).getLoader(0);
                Content.Screen.HeaderOptions options = loader != null && loader instanceof FeedLoader ?
                        ((FeedLoader) loader).headerOptions : null;
                int itemCount = tabHeaderAdapter.getItemCount();
                tabHeaderAdapter.headerOptions = options;
                tabHeaderAdapter.notifyGroupChanged(itemCount);
            }

            // Replaces the content adapter's items with the loaded list on every success, whether
            // it came from a reload or a new page.
            contentAdapter.setItems(list, 0.0F);

            // Would restart the clip animation after the next layout pass. isEmbeddedInComposition
            // returns false, so this listener is not added.
            if (isEmbeddedInComposition()) {
                final ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
                if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
                    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (viewTreeObserver.isAlive()) {
                                viewTreeObserver.removeOnGlobalLayoutListener(this);
                            }
                            mainHandler.removeCallbacks(impressionRunnable);
                            if (clipAnimator != null) {
                                clipAnimator.startAnimation(layoutManager, recyclerView);
                            }
                            scheduleDelayedUpdate();
                        }
                    });
                }
            }

            // A parent that implements FeedChangedListener gets the feed type and the size of the
            // delivered list.
            if (getParentFragment() instanceof FeedFragment.FeedChangedListener) {
                ((FeedFragment.FeedChangedListener) getParentFragment())
                        .onFeedChanged(feedType, list.size());
            }
        }

        // Cleared only after the items are set, so a scroll event during setItems cannot start
        // another page request.
        loadingMore = false;
        refreshLayout.setRefreshing(false);

        // onFeedLoaded runs only when the list is non-empty and this is the parent's selected
        // page.
        if (getParentFragment() instanceof CompositionFragment
                && !UtilsCommon.isEmpty(list) && isCompositionSelected()) {
            ((CompositionFragment) getParentFragment()).onFeedLoaded();
        }

        if (feedType == FeedType.TAB) {
            String text = null;
            if (!UtilsCommon.isEmpty(list)) {
                Loader loader = LoaderManager.getInstance(this).getLoader(0);
                text = loader != null && loader instanceof FeedLoader ?
                        ((FeedLoader) loader).tagsUrl : null;
            }
            // Tags need both a tags URL from the loader and at least one item. An empty list
            // forces hasTabs to false.
            boolean hasTabs = contentAdapter != null && contentAdapter.getItemCount() > 0
                    && !TextUtils.isEmpty(text);

            // Padding, visibility and the slide are touched only when the tags state flips, so
            // repeated loads do not make the strip jump.
            if (hasTabTags != hasTabs) {
                hasTabTags = hasTabs;

                // The tag strip takes the place of the tags padding, so no top banner space is
                // added here.
                applyTopPadding(hasTabs, false);

                if (!UtilsCommon.isDead(this) && tagsContainer != null) {
                    tagsContainer.setVisibility(hasTabTags ? View.VISIBLE : View.GONE);
                }

                if (hasTabTags) {
                    setTagsVisible(true);
                }
            }
        }
    }

    /**
     * Reads the arguments, builds the refresh layout, grid, decorations and grouped adapters, and
     * subscribes to connectivity and config events. It ends by calling onShown if the page
     * arguments mark this page as selected.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registration is needed for the two @Subscribe handlers. The sticky MixLikeEvent may be
        // delivered right away.
        EventBusUtils.register(this);

        Bundle args = requireArguments();

        // The type is read from the arguments on every creation. updateFeedType writes the
        // resolved type back into them, so it survives recreation.
        feedType = FeedType.restoreState(args);
        uid = args.getInt("android.intent.extra.UID");
        // On a fresh start the mode and celebrity settings come from the arguments. On recreation
        // these @State fields are left untouched here.
        if (null == savedInstanceState) {
            mFeedMode = args.getParcelable(FeedMode.EXTRA);
            mIsCelebMode = args.getBoolean("is_celeb_mode");
            mCelebQuery = args.getString("celeb_query");
        }

        highLoadContainer = view.findViewById(R.id.highLoadContainer);

        // Relies on the host being a ToolbarActivity. Its shared recycled view pool is used
        // further down.
        final BaseActivity activity = (ToolbarActivity) getHostActivity();
        final Context context = requireContext();
        final Resources res = context.getResources();
        View shadow = view.findViewById(R.id.shadow);
        // The shadow shows only for TAB feeds, which have a tag strip above the list.
        shadow.setVisibility(feedType == FeedType.TAB ? View.VISIBLE : View.GONE);

        refreshLayout = view.findViewById(android.R.id.widget_frame);
        Utils.setupSwipeRefreshColors(refreshLayout);
        // A pull with an existing loader reloads it as a full refresh and stops the spinner after
        // a fixed 1000 ms, not when the data arrives. Without a loader the spinner is hidden
        // first, then startLoading shows it again and creates one.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (UtilsCommon.isDead(FeedFragment.this)) return;
                Loader loader = LoaderManager.getInstance(FeedFragment.this).getLoader(0);

                if (loader != null) {
                    if (loader instanceof FeedLoader) {
                        ((FeedLoader) loader).refreshing = false;
                    }
                    loader.onContentChanged();

                    // After the delay the clip animation and impression timer restart on whatever
                    // cells are visible by then.
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (UtilsCommon.isDead(FeedFragment.this)) return;

                            if (clipAnimator != null) {
                                clipAnimator.startAnimation(layoutManager, recyclerView);
                            }
                            refreshLayout.setRefreshing(false);
                            scheduleDelayedUpdate();
                        }
                    }, 1000);
                } else {
                    refreshLayout.setRefreshing(false);
                    startLoading();
                }
            }
        });

        recyclerView = view.findViewById(android.R.id.list);
        // Change animations are turned off, so per-item updates such as a like count changing
        // redraw in place instead of cross-fading.
        recyclerView.addOnScrollListener(scrollListener);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        emptyView = view.findViewById(R.id.empty);

        // On screens with a bottom bar, the profile-style empty states get extra bottom padding:
        // 168dp for USER and 40dp for ME and COLLECTION.
        if ((feedType == FeedType.ME || feedType == FeedType.USER || feedType == FeedType.COLLECTION)
                && ToolbarActivity.hasBottomBar(getActivity())) {
            emptyView.setPadding(emptyView.getPaddingLeft(), emptyView.getPaddingTop(), emptyView.getPaddingRight()
                    , emptyView.getPaddingBottom() + UtilsCommon.dpToPx(feedType == FeedType.USER ? 168 : 40));
        }

        updateEmptyState();

        // The grid is sized from the whole display, not from this view's measured width.
        DisplayMetrics metrics = res.getDisplayMetrics();
        final int parentWidth = metrics.widthPixels;
        final int parentHeight = metrics.heightPixels;

        final int offset = res.getDimensionPixelOffset(R.dimen.mix_new_cell_padding);
        final int cols = res.getInteger(R.integer.mix_col_num);
        // Each column gets an equal share of the screen width plus two cell paddings. For example,
        // padding 4, width 1080 and 2 columns give itemWidth = ceil(1088 / 2) = 544.
        final int itemWidth = (int) Math.ceil((offset * 2 + parentWidth) * 1f / cols);

        // Negative margins widen the refresh layout past the screen edges. With the numbers above,
        // the left margin is -4 and the right margin is -(544 * 2 - 1080) = -8.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) refreshLayout.getLayoutParams();
        lp.setMargins(-offset, 0, -(itemWidth * cols - parentWidth), 0);
        refreshLayout.setLayoutParams(lp);

        // The column count comes from the mix_col_num resource. The same value sets the span count
        // and the item width.
        layoutManager = new FixStaggeredGridLayoutManager(cols, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Shares the activity's recycled view pool, so other lists in the same activity can reuse
        // cell views.
        recyclerView.setRecycledViewPool(activity.getRecycledViewPool());

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                if (position != RecyclerView.NO_POSITION) {
                    // Every item gets the padding on its left, right and bottom. Only adapter
                    // positions 0 and 1 also get it on top, and these positions count header items
                    // too.
                    outRect.set(offset, position < 2 ? offset : 0, offset, offset);
                }
            }
        });

        // Target aspect ratio for cells: the item width over the screen height minus 82dp. For
        // example, 544 / (1920 - 246) ≈ 0.325 when 82dp is 246px.
        float dstAspectRation = itemWidth * 1f / (parentHeight - UtilsCommon.dpToPx(82));

        final AdCellFetcher fetcher = AdCellFetcher.getInstance(context);
        // The adapter id from feedType keeps each feed type's adapter ids apart. The touch
        // listener's onFxTouched is left empty.
        contentAdapter = new TypedContentAdapter(context, itemWidth, fetcher,
                feedType.getAdapterId(),
                dstAspectRation, AdCellHolder.Layout.COMBO, false,
                this, new TypedContentAdapter.FxTouchListener(context) {
            @Override
            public void onFxTouched(View view, TypedContentAdapter.FxDocItemHolder holder) {
            }
        });

        // Holds at most one header adapter followed by the content adapter, so the content always
        // comes last in the grid.
        final List<GroupAdapter> groupAdapterList = new ArrayList<>(2);

        showTags = false;
        showTopBanner = false;
        // Captured before updateTagsAndBanner can change the progress offset, so later paddings
        // are added to the layout's original start offset.
        progressStartOffset = refreshLayout.getProgressViewStartOffset();
        updateTagsAndBanner();

        // Decides from settings whether this feed gets a clip animator at all.
        updateAnimator();

        // Repost feeds get bottom padding and a header showing the original author. Tapping the
        // header opens that user's profile when the loader has supplied one.
        if (feedType == FeedType.CHILDREN) {
            recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(),
                    recyclerView.getPaddingRight(), res.getDimensionPixelOffset(R.dimen.mix_new_cell_padding));

            repostHeaderAdapter = new RepostHeaderAdapter(context, new OnItemClickListener() {
                @Override
                public void onItemClick(RecyclerView.ViewHolder holder, View view) {
                    CompositionAPI.User user = repostHeaderAdapter.user;
                    if (user != null) {
                        ((MainActivity) getActivity()).openProfile(user, view);
                    }
                }
            });
            groupAdapterList.add(repostHeaderAdapter);
        } else if (feedType == FeedType.ME && Settings.isShowConstructorNewUiProfile(context)) {
            // The ME feed's constructor entry starts hidden, and onSuccess shows it once items
            // exist. Taps are guarded against fast repeats like the empty-view button.
            layoutAdapter = new LayoutAdapter(context, R.layout.item_combo_builder, new LayoutAdapter.Callback() {
                @Override
                public void onLayoutClicked(View holder) {
                    if (UtilsCommon.isDead(FeedFragment.this) || isUiActionBlocked()) return;
                    markUiAction();
                    startActivity(ConstructorActivity.buildIntent(context));
                }
            });
            layoutAdapter.setVisible(false);
            groupAdapterList.add(layoutAdapter);
        } else if (feedType == FeedType.TAB) {
            // TAB feeds get a header whose options are filled in by onSuccess.
            tabHeaderAdapter = new TabFeedHeaderAdapter(context);
            groupAdapterList.add(tabHeaderAdapter);
        }

        groupAdapterList.add(contentAdapter);

        // The adapter name includes the feed type. Stable ids are enabled, so every group adapter
        // must return consistent ids.
        groupAdapter = new GroupRecyclerViewAdapter(
                TAG + "(" + feedType.toString() + ")", groupAdapterList);
        groupAdapter.setHasStableIds(true);
        recyclerView.setAdapter(groupAdapter);

        // Ad views are handed back to the fetcher each time a holder is recycled.
        recyclerView.addRecyclerListener(new EmptyRecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                fetcher.releaseItemView(holder);
            }
        });

        // Connectivity changes go to a FeedConnectionObserver, which is tied to this fragment's
        // lifecycle.
        ConnectionLiveData.subscribe(getContext(), this, new FeedConnectionObserver(this));
        // TAB feeds reset their tag strip state and attach a TagsListFragment for this UID. A
        // restored child with the same tag is kept, not replaced.
        if (feedType == FeedType.TAB) {
            tagsAnimator = null;
            hasTabTags = false;
            tagsShown = true;
            tagsContainer = view.findViewById(R.id.feed_tags_container);

            if (!(getChildFragmentManager().findFragmentByTag(TagsListFragment.TAG) instanceof TagsListFragment)) {
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.feed_tags_container, TagsListFragment.newInstance(uid), TagsListFragment.TAG)
                        .commit();
            }
        }

        // A page already marked as selected in its arguments behaves as if it had just been shown.
        if (PageArgs.isSelected(args)) {
            onShown();
        }
    }

    /**
     * Marks the page active, then loads if needed, hands ad state to the fetcher and schedules
     * impressions. It may run several times, since it is also called by shownRunnable and the page
     * machinery.
     */
    @Override
    public void onShown() {
        if (UtilsCommon.isDead(this)) return;

        active = true;
        // Loading starts only after onActivityCreated, and only when loader 0 is missing or is not
        // the loader this fragment last started, for example after onFailure destroyed it.
        if (activityCreated) {
            Loader currentLoader = LoaderManager.getInstance(this).getLoader(0);
            if (currentLoader == null || currentLoader != loader) {
                startLoading();
            }
        }

        // The shared fetcher's pending-ad count is taken from this adapter before its ads reload,
        // so the singleton reflects the feed being shown.
        if (contentAdapter != null) {
            AdCellFetcher.getInstance(contentAdapter.context).pendingCount = contentAdapter.adPendingCount;
            contentAdapter.reloadAds();
        }

        FragmentActivity activity = getActivity();
        // While the activity transition runs, onShown is retried every 500 ms through
        // shownRunnable, and impressions are not scheduled until it ends.
        if (activity instanceof ToolbarActivity && ((ToolbarActivity) activity).transitionRunning
                && recyclerView != null) {
            mainHandler.postDelayed(shownRunnable, 500);
            return;
        }
        scheduleDelayedUpdate();
    }

    /**
     * Gate flags for scheduleDelayedUpdate: the page must be active and an image must have loaded,
     * and updateScheduled stops a second post before the current one is handled or cleared.
     */
    public boolean active = false;
    public boolean imageLoaded = false;
    public boolean updateScheduled = false;

    /**
     * Posts impressionRunnable once after one second, but only when all of these hold: an animator
     * exists, the page is active, an image has loaded, nothing is scheduled yet, and the fragment
     * is alive.
     */
    public final void scheduleDelayedUpdate() {
        if (clipAnimator != null && active && imageLoaded && !updateScheduled
                && !UtilsCommon.isDead(this) && !isEmbeddedInComposition()) {
            updateScheduled = true;
            mainHandler.postDelayed(impressionRunnable, 1 * 1000);
        }
    }

    /**
     * Selecting the page again forces a full reload and scrolls back to the top.
     */
    @Override
    public void onPageSelected() {
        if (UtilsCommon.isDead(this)) return;
        reloadFeed();
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * Clearing updateScheduled lets the next onShown schedule impressions again, and the clip
     * animation stops while the page is off screen.
     */
    @Override
    public void onPageUnselected() {
        active = false;
        updateScheduled = false;
        if (clipAnimator != null) {
            clipAnimator.cancel();
        }
    }

    /**
     * Settings may have changed while stopped, so tags and banner are re-read. A missing loader,
     * for example after a failure, triggers a reload once the device is online.
     */
    @Override
    public void onStart() {
        super.onStart();
        updateTagsAndBanner();
        if (LoaderManager.getInstance(this).getLoader(0) == null && UtilsCommon.isOnline(getContext())) {
            ErrorHandler.clear();
            if (shouldLoadImmediately()) {
                reloadFeed();
            }
        }
    }

    /**
     * Animation settings are read again on every resume, and view collection resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateAnimator();
        viewsCollector.setActive(true);
    }

    /**
     * Pending views are flushed unless the host is a MainActivity whose mWebBannerStopped is
     * false, in which case they stay queued.
     */
    @Override
    public void onPause() {
        FragmentActivity activity = getActivity();
        if (activity != null && (!(activity instanceof MainActivity)
                || ((MainActivity) activity).mWebBannerStopped)) {
            viewsCollector.flush();
        }
        super.onPause();
    }

    /**
     * Stops animations and clears the impression flag. Ids still waiting in the collector's queue
     * are removed from the shared viewed set, and any delayed onShown retry is dropped.
     */
    @Override
    public void onStop() {
        if (clipAnimator != null) {
            clipAnimator.cancel();
        }
        updateScheduled = false;
        if (!viewsCollector.queue.isEmpty()) {
            ContentUniqueFetcher fetcher = AnalyticsWrapper.getUniqueFetcher(viewsCollector.getContext());
            ArrayDeque<Long> queue = viewsCollector.queue;
            // The unique fetcher keeps one set of viewed ids per feed type.
            Set set = (Set) fetcher.viewedIds.get(feedType);
            // Unsent views must not be treated as already counted
            if (!UtilsCommon.isEmpty(set) && !UtilsCommon.isEmpty(queue)) {
                set.removeAll(queue);
            }
        }
        mainHandler.removeCallbacks(shownRunnable);
        super.onStop();
    }

    /**
     * Runs on the main thread when config settings change, re-applying tags, banner and animation
     * choices.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(ConfigSettingsChangedEvent event) {
        if (UtilsCommon.isDead(FeedFragment.this)) return;
        updateTagsAndBanner();
        updateAnimator();
    }

    /**
     * The like event is sticky, so a feed created after the like still receives it.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(MixLikeEvent event) {
        if (UtilsCommon.isDead(this)) return;
        // Removing the sticky event means subscribers that register later will not get it again.
        EventBus.getDefault().removeStickyEvent(event);

        // Linear search for the first document item with this id. Its like flag and count are
        // updated in place.
        long itemId = event.docId;
        boolean find = false;
        int position = -1;
        if (contentAdapter != null) {
            for (int i = 0; i < contentAdapter.getItemCount(); i++) {
                TypedContent content = contentAdapter.getItem(i);
                if (content instanceof DocModel && ((DocModel) content).doc.id == itemId) {
                    ((DocModel) content).doc.setMeLiked(event.liked);
                    ((DocModel) content).doc.likes = event.likes;
                    find = true;
                    position = i;
                    break;
                }
            }
        }

        ContentResolver resolver = getContext().getContentResolver();

        if (contentAdapter != null) {
            // The matching row is redrawn alone if its id still sits at the found position.
            // Otherwise, including when nothing matched, the whole content group is refreshed.
            if (contentAdapter.getItemCount() > position
                    && contentAdapter.getItemId(position) == itemId) {
                contentAdapter.notifyItemChanged(position);
            } else {
                contentAdapter.notifyGroupChanged(contentAdapter.getItemCount());
            }
        }

        // Content observers of this document's URI are told it changed. If the item was found
        // here, the loader's own document observer is passed as the originator, so it is skipped
        // unless it accepts self notifications.
        if (resolver != null) {
            ContentObserver observer = null;
            if (find && !UtilsCommon.isDead(this)) {
                Loader loader = LoaderManager.getInstance(this).getLoader(0);
                if (loader != null && loader instanceof FeedLoader) {
                    observer = ((FeedLoader) loader).docObserver;
                }
            }

            Uri uri = Utils.buildUri("d/" + itemId);
            resolver.notifyChange(uri, observer);
        }
    }

    /**
     * Only successful loads count: the first one sets imageLoaded, which scheduleDelayedUpdate
     * waits for. Each one records the document as viewed and is passed on to a parent that also
     * implements the callback.
     */
    @Override
    public void onImageLoaded(RecyclerView.ViewHolder holder, long docId, boolean success) {
        if (UtilsCommon.isDead(this)) return;
        if (success) {
            imageLoaded = true;
            viewsCollector.add(feedType, docId);
            if (getParentFragment() instanceof TypedContentAdapter.OnImageLoadedCallback) {
                ((TypedContentAdapter.OnImageLoadedCallback) getParentFragment())
                        .onImageLoaded(holder, docId, success);
            }
            scheduleDelayedUpdate();
        }
    }

    /**
     * Runs onShown again after a delay. onShown reposts it while an activity transition is
     * running.
     */
    public final Runnable shownRunnable = new Runnable() {
        @Override
        public void run() {
            if (UtilsCommon.isDead(FeedFragment.this))
                return;
            onShown();
        }
    };

    /**
     * Posted by scheduleDelayedUpdate and removed when scrolling settles and from the embedded
     * layout listener.
     */
    public final Runnable impressionRunnable = new FeedAnimationRunnable(this);

    /**
     * Builds or removes the clip animator from current settings. The tuning values are static on
     * ComboClipAnimator, so they apply to every feed at once.
     */
    public final void updateAnimator() {
        Context context = requireContext();
        // Only BEST, TRENDING and RECENT can animate, and only when the feed setting allows it.
        boolean animate = (feedType == FeedType.BEST || feedType == FeedType.TRENDING || feedType == FeedType.RECENT)
                && Settings.isAnimateFeedBeforeAfter(context);
        float scale = 1;
        if (animate) {
            // Reads the system animator duration scale. Any failure falls back to 1.0, and a scale
            // of 0, meaning animations are off on the device, disables the feature.
            try {
                scale = android.provider.Settings.Global.getFloat(context.getContentResolver(),
                        "animator_duration_scale", 1.0F);
            } catch (Throwable e) {
                Log.w(Utils.TAG, "getAnimatorDurationScale", e);
                scale = 1.0F;
            }
            animate = scale > 0;
        }

        if (animate) {
            int count = Settings.getAnimateFeedBeforeAfterCount(context);
            boolean toRight = Settings.isAnimateFeedBeforeAfterToRight(context);
            float visiblePercent = Settings.getAnimateFeedBeforeAfterVisiblePercent(context);

            ComboClipAnimator.durationScale = scale;
            // A count of 0 or less means no limit on how many cells animate.
            ComboClipAnimator.maxCount = count <= 0 ? Integer.MAX_VALUE : count;
            ComboClipAnimator.toRight = toRight;
            // Any fraction outside (0, 1], including NaN because the comparisons are negated,
            // becomes 0.3. For example, 1.5 becomes 0.3 and 0.5 is kept.
            ComboClipAnimator.visiblePercent = !(visiblePercent > 0.0F) || !(visiblePercent <= 1.0F)
                    ? 0.3F : visiblePercent;
        }

        // The animator is created once and kept while allowed, and cancelled and dropped as soon
        // as settings turn it off.
        if (animate && clipAnimator == null) {
            clipAnimator = new ComboClipAnimator();
        } else if (!animate && clipAnimator != null) {
            clipAnimator.cancel();
            clipAnimator = null;
        }

    }

    /**
     * Only the three main feeds follow the tag and banner settings. Padding is recomputed only
     * when either setting changes.
     */
    public final void updateTagsAndBanner() {
        if (UtilsCommon.isDead(this)) return;

        if (feedType == FeedType.BEST || feedType == FeedType.TRENDING || feedType == FeedType.RECENT) {
            final boolean themeShowTags = Settings.isShowTagsInFeeds(getContext());
            final boolean themeShowTop = Settings.isShowFeedTopBanner(getContext());

            if (showTags != themeShowTags || showTopBanner != themeShowTop) {
                showTags = themeShowTags;
                showTopBanner = themeShowTop;
                applyTopPadding(themeShowTags, themeShowTop);
            }
        }
    }

    /**
     * Top padding is the cell padding when there is neither a tag strip nor a banner. Otherwise
     * the tags height and the banner height are added together.
     */
    public final void applyTopPadding(boolean applyTags, boolean applyTop) {
        final Resources res = getResources();
        // The banner height is the screen width × 100 / 640 in integer math. For example, a 1080px
        // width gives 168px.
        final int totalPaddingTop =
                (applyTags || applyTop ? 0 : res.getDimensionPixelOffset(R.dimen.mix_new_cell_padding))
                        + (applyTags ? res.getDimensionPixelOffset(R.dimen.tags_list_height) : 0)
                        + (applyTop ? (res.getDisplayMetrics().widthPixels * 100 / 640) : 0);

        recyclerView.setPadding(recyclerView.getPaddingLeft(),
                totalPaddingTop,
                recyclerView.getPaddingRight(),
                recyclerView.getPaddingBottom());
        // The spinner start is moved down by the same padding, so it appears below the strip or
        // banner instead of behind it.
        refreshLayout.setProgressViewOffset(false,
                progressStartOffset + totalPaddingTop, refreshLayout.getProgressViewEndOffset());
    }

    /**
     * Slides the tag strip up by its own height to hide it, or back to 0 to show it, over 200 ms.
     * Calls that do not change tagsShown are ignored.
     */
    public void setTagsVisible(boolean visible) {
        if (tagsContainer != null && tagsShown != visible) {

            tagsShown = visible;

            ViewPropertyAnimatorCompat animator = tagsAnimator;
            // The first call builds the animator. Later calls cancel the running slide before
            // setting the new target.
            if (animator == null) {
                animator = ViewCompat.animate(tagsContainer);
                animator.setDuration(200L);
                animator.setInterpolator(slowInInterpolator);
            } else {
                animator.cancel();
            }
            tagsAnimator = animator;
            animator.translationY(visible ? 0 : -tagsContainer.getHeight());
            animator.start();
        }
    }

    /**
     * Called by the views collector with a list of viewed ids, and sends one "composition_views"
     * event tagged with this feed's type.
     */
    @Override
    public void sendViews(final StringBuilder idList) {
        String tmp;
        // The tag is the UID for user, repost, tab and category feeds, the hashtag for hashtag
        // feeds, and null for all others.
        switch (feedType) {
            case USER:
            case CHILDREN:
            case TAB:
            case CATEGORY:
                tmp = Long.toString(uid);
                break;
            case HASHTAG_BEST:
            case HASHTAG_RECENT:
            case HASHTAG_URL:
                tmp = hashtag;
                break;
            default:
                tmp = null;
                break;
        }

        Context context = getContext();
        VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
        EventParams.Builder builder = EventParams.newBuilder();
        builder.putString("feedType", feedType.toString());
        builder.putString("tag", tmp);
        builder.putString("idList", idList.toString());
        manager.sendEvent("composition_views", builder.build(), false);
    }

    /**
     * Switching mode destroys loader 0, so createLoader runs again with the new mode instead of
     * reusing a loader built with the old one.
     */
    public void setFeedMode(FeedMode mode) {
        if (mode == mFeedMode) return;
        mFeedMode = mode;
        // The empty view is hidden so the old mode's message does not show while the new load
        // runs.
        if (emptyView != null) emptyView.setVisibility(View.GONE);
        updateEmptyState();
        LoaderManager.getInstance(this).destroyLoader(0);
        loader = null;
        startLoading();
    }

    /**
     * Feed kinds, stored in arguments by ordinal, so reordering the constants changes what saved
     * arguments restore to.
     */
    public enum FeedType {
        BEST, RECENT, ME, USER, TRENDING, SERVER, TEASER, CHILDREN,
        HASHTAG_URL, HASHTAG_BEST, HASHTAG_RECENT, SIMILAR, COLLECTION, TAB,
        EFFECT, CATEGORY;

        public static final String EXTRA = "feed_type";

        /**
         * An ordinal out of range falls back to BEST.
         */
        public static FeedType create(int i) {
            return i >= 0 && i < FeedType.values().length ? FeedType.values()[i] : BEST;
        }

        /**
         * A missing bundle or missing key also gives BEST, because BEST has ordinal 0.
         */
        public static FeedType restoreState(Bundle bundle) {
            return bundle != null ? create(bundle.getInt(EXTRA, 0)) : BEST;
        }

        public void saveState(Bundle bundle) {
            bundle.putInt(EXTRA, ordinal());
        }

        /**
         * Maps each constant to its own fixed adapter id. Every current constant has a case, so
         * the default branch is reached only by a constant not listed.
         */
        public int getAdapterId() {
            switch (this) {
                case BEST:
                    return 346001;
                case RECENT:
                    return 346002;
                case ME:
                    return 346003;
                case USER:
                    return 346004;
                case TRENDING:
                    return 346006;
                case SERVER:
                    return 346007;
                case TEASER:
                    return 346008;
                case CHILDREN:
                    return 346005;
                case SIMILAR:
                    return 346010;
                case COLLECTION:
                    return 346011;
                case TAB:
                    return 346012;
                case EFFECT:
                    return 346013;
                case CATEGORY:
                    return 346014;
                case HASHTAG_BEST:
                    return 346015;
                case HASHTAG_RECENT:
                    return 346016;
                case HASHTAG_URL:
                    return 346017;
                default:
                    return 346100;
            }
        }

        /**
         * Lower-case names used in adapter names and analytics. Every constant has its own case,
         * and the default shares RECENT's value.
         */
        @Override
        public String toString() {
            switch (this) {
                default:
                case RECENT:
                    return "recent";
                case ME:
                    return "my";
                case USER:
                    return "user";
                case TRENDING:
                    return "trending";
                case SERVER:
                    return "server";
                case TEASER:
                    return "teaser";
                case CHILDREN:
                    return "children";
                case HASHTAG_URL:
                    return "tag_url";
                case SIMILAR:
                    return "similar";
                case COLLECTION:
                    return "collection";
                case BEST:
                    return "best";
                case HASHTAG_RECENT:
                    return "tag_recent";
                case HASHTAG_BEST:
                    return "tag_top";
                case TAB:
                    return "tab";
                case EFFECT:
                    return "effect";
                case CATEGORY:
                    return "category";
            }
        }
    }

    /**
     * Feed filter that can be sent through a Parcel by writing its ordinal.
     */
    public enum FeedMode implements Parcelable {
        ALL,
        EXCLUSIVE;

        public static final String TAG = UtilsCommon.getTag(FeedMode.class.getSimpleName());
        public static final String EXTRA = TAG;

        FeedMode() {
        }

        /**
         * Returns null instead of a default for an ordinal out of range.
         */
        public static FeedMode create(int mode) {
            return mode < 0 || mode >= FeedMode.values().length ? null : FeedMode.values()[mode];
        }

        @Override
        public String toString() {
            return this == ALL ? "all" : "exclusive";
        }

        /**
         * Both create methods read the single ordinal int written by writeToParcel and map it back
         * to a constant.
         */
        public static final ClassLoaderCreator<FeedMode> CREATOR = new ClassLoaderCreator<FeedMode>() {
            @Override
            public FeedMode createFromParcel(Parcel source) {
                return FeedMode.values()[source.readInt()];
            }

            @Override
            public FeedMode createFromParcel(Parcel source, ClassLoader loader) {
                return FeedMode.values()[source.readInt()];
            }

            @Override
            public FeedMode[] newArray(int size) {
                return new FeedMode[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }
    }

    /**
     * Implemented by a parent fragment that wants the feed type and list size after each
     * successful load.
     */
    public interface FeedChangedListener {
        void onFeedChanged(FeedType feedType, int size);
    }
}
