/*
 * Shows one feed of effects as a paged, staggered grid whose data comes from a UserEffectsLoader
 * kept by the LoaderManager under a single id. onViewCreated reads the feed type from the
 * arguments and builds the views, cell sizes and adapter. onActivityCreated then starts the
 * loader, and createLoader reads that feed type and the uid argument. The loader reports back
 * through onSuccess and onFailure, which replace the adapter items, stop the spinner and clear the
 * shared loading flag. Scrolling to the end, pull-to-refresh, onStart and the error retry all
 * restart that same loader with a new offset, so only one fetch path exists.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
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
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.TypedContentAdapter;
import com.norvenia.photolab.ads.AdCellFetcher;
import com.norvenia.photolab.ads.AdCellHolder;
import com.norvenia.photolab.broadcasts.ConnectionLiveData;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.controls.recycler.EmptyRecyclerView;
import com.norvenia.photolab.controls.recycler.FixStaggeredGridLayoutManager;
import com.norvenia.photolab.loaders.RetrofitLoader;
import com.norvenia.photolab.loaders.UserEffectsLoader;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.models.config.Effect;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.UltrafastActionBlocker;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import java.util.ArrayList;
import java.util.List;

import unnamed.ConnectionListener;

public class UserEffectsFragment extends ToolbarFragment implements RetrofitLoader.Callback {

    public static final String TAG = UtilsCommon.getTag(UserEffectsFragment.class.getSimpleName());

    /**
     * Single loader id shared by every LoaderManager lookup here, so paging, reload and failure
     * cleanup all act on the same loader.
     */
    private static final int EFFECTS_LOADER = 32145;

    public EmptyRecyclerView recyclerView;
    public View emptyView;
    public SwipeRefreshLayout swipeRefreshLayout;
    public StaggeredGridLayoutManager layoutManager;
    public TypedContentAdapter adapter;
    public Type feedType;

    /**
     * Set when a scroll-triggered page fetch starts and cleared in onSuccess and onFailure, so
     * repeated scroll events don't queue extra fetches while one is pending.
     */
    public boolean loading = false;

    /**
     * Throttles item taps so a quick double tap doesn't open two screens.
     */
    public final UltrafastActionBlocker actionBlocker = new UltrafastActionBlocker();

    public final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            if (UtilsCommon.isDead(UserEffectsFragment.this)) {
                return;
            }

            // Gets the last visible position in each span, and findMax takes the furthest one;
            // NO_POSITION comes back when nothing is laid out.
            int[] firstVisibleItems = layoutManager.findLastVisibleItemPositions(null);
            int firstVisibleItem = FixStaggeredGridLayoutManager.findMax(firstVisibleItems);
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                return;
            }

            int itemsCount = adapter.getItemCount();
            // Paging triggers once the last visible position of any column has reached the last
            // item, so an empty adapter never requests more.
            boolean loadMore = itemsCount > 0 && firstVisibleItem >= itemsCount - 1;
            if (!loadMore) {
                return;
            }

            LoaderManager loaderManager = LoaderManager.getInstance(UserEffectsFragment.this);
            // Treats the feed as busy if a scroll fetch is pending or the effects loader is
            // started while loaders are running, so paging only fires when the loader is idle.
            boolean isLoading = loading || (!UtilsCommon.isDead(UserEffectsFragment.this)
                    && loaderManager.hasRunningLoaders()
                    && loaderManager.getLoader(EFFECTS_LOADER) != null
                    && loaderManager.getLoader(EFFECTS_LOADER).isStarted());
            if (!isLoading && loaderManager.getLoader(EFFECTS_LOADER) != null) {
                Loader loader = loaderManager.getLoader(EFFECTS_LOADER);
                if (loader instanceof UserEffectsLoader) {
                    UserEffectsLoader userEffectsLoader = (UserEffectsLoader) loader;
                    // A loader holding an error is not paged further; recovery goes through
                    // reload, which is reached by the error retry action or by a refresh.
                    if (!userEffectsLoader.hasError) {
                        List<Effect> list = (List<Effect>) userEffectsLoader.getList();
                        // The next page starts after what the loader already holds, e.g. 20 loaded
                        // effects give offset 20, and onContentChanged makes the started loader
                        // fetch again.
                        userEffectsLoader.offset = !UtilsCommon.isEmpty(list) ? list.size() : 0;
                        userEffectsLoader.onContentChanged();
                        loading = true;
                        swipeRefreshLayout.setRefreshing(true);
                    }
                } else {
                    // No effects loader exists yet, for example after onFailure destroyed it, so a
                    // fresh one is created.
                    startLoading();
                }
            }
        }

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {

        }
    };

    @Override
    public RetrofitLoader<List<Effect>, CompositionAPI> createLoader() {
        // Called once the LoaderManager needs a new loader; feedType must already be set by
        // onViewCreated, and the uid argument reads as 0 when absent.
        Context context = requireContext();
        return new UserEffectsLoader(context, RestClient.getClient(context),
                feedType, requireArguments().getInt(Intent.EXTRA_UID));
    }

    /**
     * ME uses the signed-in profile id; other feeds use the uid argument, or -1 when the fragment
     * has no arguments at all.
     */
    public final int getFeedUserId(Context context) {
        return feedType == Type.ME ? Profile.getUserId(context) :
                (getArguments() != null ? getArguments().getInt(Intent.EXTRA_UID) : -1);
    }

    public final void startLoading() {
        swipeRefreshLayout.setRefreshing(true);
        // initLoader reuses an existing loader with this id and its last result, and only creates
        // one through this fragment's callbacks when none exists.
        LoaderManager.getInstance(this).initLoader(EFFECTS_LOADER, null, this);
    }

    /**
     * Restarts from the first page: offset 0 plus onContentChanged refetches on the live loader,
     * and if the loader is gone or of another class a new one is started instead.
     */
    public final void reload() {
        Loader loader = LoaderManager.getInstance(this).getLoader(EFFECTS_LOADER);
        if (loader instanceof UserEffectsLoader) {
            swipeRefreshLayout.setRefreshing(true);
            UserEffectsLoader userEffectsLoader = (UserEffectsLoader) loader;
            userEffectsLoader.offset = 0;
            userEffectsLoader.onContentChanged();
        } else {
            startLoading();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, so the swipe layout and feedType that startLoading and
        // createLoader rely on are already set.
        startLoading();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_effects, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            // Lets the adapter free what it holds for its cells before the views are dropped; the
            // adapter field itself is kept.
            adapter.release();
        }
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        if (UtilsCommon.isDead(this)) {
            return;
        }

        Context context = requireContext();

        // Destroying the loader here makes later scroll, reload and onStart calls build a fresh
        // loader instead of reusing the failed one.
        LoaderManager.getInstance(this).destroyLoader(EFFECTS_LOADER);
        // The retry action passed to the error display goes back through reload, guarded against
        // the fragment having died meanwhile.
        ErrorHandler.handle(context, e, recyclerView, v -> {
            if (UtilsCommon.isDead(UserEffectsFragment.this)) {
                return;
            }
            reload();
        }, true);

        swipeRefreshLayout.setRefreshing(false);
        loading = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A null loader here means the previous load failed, so coming back to the foreground
        // while online clears the stored error and tries again.
        if (LoaderManager.getInstance(this).getLoader(EFFECTS_LOADER) == null) {
            Context context = requireContext();
            if (UtilsCommon.isOnline(context)) {
                ErrorHandler.clear();
                reload();
            }
        }
    }

    @Override
    public void onSuccess(Object o) {
        // The result is cast before the liveness check, and the cast is unchecked, so a payload of
        // another type only fails when it is iterated.
        List<Effect> list = (List<Effect>) o;
        if (UtilsCommon.isDead(this)) {
            return;
        }

        // The empty view is only attached after the first result, so no empty message shows while
        // the first page is still loading.
        recyclerView.setEmptyView(emptyView);

        Context context = requireContext();
        boolean my = this.feedType == Type.ME;
        int userId = getFeedUserId(context);
        VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
        EventParams.Builder builder = EventParams.newBuilder();
        // The load event records whether the feed is the user's own, whose feed it is, and how
        // many templates arrived.
        builder.putString("owner", my ? "my" : "user");
        builder.build().params.put("user_id", Integer.toString(userId));
        builder.build().params.put("templates_count", Integer.toString(list.size()));
        manager.sendEvent("template_list_load", builder.build());

        ArrayList<TypedContent> items = new ArrayList<>();
        for (Effect effect : list) {
            TemplateModel model = new TemplateModel(context, effect);
            items.add(model);
        }
        // Each result replaces the whole item list rather than appending, so the grid always
        // mirrors the loader's current list.
        adapter.setItems(items, 0.0F);
        Fragment parent = getParentFragment();
        // A parent fragment that implements the listener is told the new count for this feed type,
        // e.g. to update a tab label.
        if (parent instanceof UserEffectsChangedListener) {
            ((UserEffectsChangedListener) parent).onTemplatesCountChanged(feedType, items.size());
        }

        loading = false;
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host must be a ToolbarActivity or this cast throws; its shared RecycledViewPool is
        // used below.
        BaseActivity activity = (ToolbarActivity) getHostActivity();

        Context context = requireContext();
        Resources res = context.getResources();

        // Missing arguments or a missing key give index 0, which restores ME.
        feedType = Type.restoreState(getArguments());

        swipeRefreshLayout = view.findViewById(android.R.id.widget_frame);
        Utils.setupSwipeRefreshColors(swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            if (UtilsCommon.isDead(UserEffectsFragment.this)) {
                return;
            }
            reload();
        });

        recyclerView = view.findViewById(android.R.id.list);
        recyclerView.addOnScrollListener(scrollListener);
        {
            // Turning off change animations keeps rebinding an item from cross-fading its cell.
            SimpleItemAnimator simpleItemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
            // no change animations on item updates
            simpleItemAnimator.setSupportsChangeAnimations(false);
        }

        View emptyContainer = emptyView = view.findViewById(R.id.empty);
        // Only the user's own feed gets a working button in the empty view, which opens the
        // designers' web dashboard in a browser.
        if (feedType == Type.ME) {
            View btn = emptyContainer.findViewById(android.R.id.button1);
            btn.setOnClickListener(v -> {
                if (UtilsCommon.isDead(UserEffectsFragment.this)) {
                    return;
                }
                Context c = getContext();
                AnalyticsWrapper.getAnalyticManager(c).sendEvent("create_template_button_tapped", EventParams.newBuilder().build(), false);
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://designers.example/dashboard")));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            });
        }

        DisplayMetrics dm = res.getDisplayMetrics();
        int widthPix = dm.widthPixels;
        int heightPix = dm.heightPixels;

        final int padding = res.getDimensionPixelOffset(R.dimen.mix_new_cell_padding);
        int columns = res.getInteger(R.integer.mix_col_num);
        // The cell width spreads the screen plus one padding on each side over the columns,
        // rounded up: width 1080, padding 8 and 3 columns give ceil(1096 / 3) = 366.
        int mCellWidth = (int) Math.ceil(((float) widthPix + 2 * padding) / columns);

        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)
                swipeRefreshLayout.getLayoutParams();
        // Negative margins widen the refresh layout to exactly columns times cell width: with the
        // numbers above, left -8 and right -(1098 - 1080) = -18, so the outer item padding falls
        // off-screen.
        marginLayoutParams.setMargins(-padding, 0, -(mCellWidth * columns - widthPix), 0);
        swipeRefreshLayout.setLayoutParams(marginLayoutParams);

        layoutManager = new FixStaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setRecycledViewPool(activity.getRecycledViewPool());
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                       @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                // Every item gets the same padding on all four sides, which the widened layout
                // above takes into account.
                outRect.set(padding, padding, padding, padding);
            }
        });

        AdCellFetcher fetcher = AdCellFetcher.getInstance(context);
        // Ratio of cell width to the screen height minus 82 dp, handed to the adapter with the
        // cell width.
        float scaleM = (float) mCellWidth /
                (heightPix - UtilsCommon.dpToPx(82));

        adapter = new TypedContentAdapter(context, mCellWidth, fetcher,
                feedType.getAdapterId(), scaleM, AdCellHolder.Layout.COMBO,
                false, null, new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder viewHolder, View view) {
                if (UtilsCommon.isDead(UserEffectsFragment.this) || adapter == null) {
                    return;
                }

                final int adapterPosition = viewHolder.getAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                if (!actionBlocker.isActionAllowed()) {
                    return;
                }
                if (isUiActionBlocked()) {
                    return;
                }

                FragmentActivity activity = getHostActivity();
                // Ad cells are passed to the activity as a native cell click, and no template is
                // opened.
                if (viewHolder instanceof TypedContentAdapter.AdItemHolder || viewHolder instanceof TypedContentAdapter.AdScrollItemHolder) {
                    if (activity instanceof BaseActivity) {
                        ((BaseActivity) activity).onAdClick("native_cell");
                        markUiAction();
                    }
                    return;
                }

                TypedContent item = adapter.getItem(adapterPosition);
                if (item == null) {
                    return;
                }

                if (!(item instanceof TemplateModel)) {
                    return;
                }
                TemplateModel model = (TemplateModel) item;

                AnalyticsEvent.TemplateSelectedFrom from = feedType == Type.ME ?
                        AnalyticsEvent.TemplateSelectedFrom.MyTemplate :
                        AnalyticsEvent.TemplateSelectedFrom.UserTemplate;
                // The selection is logged before the connectivity check, so offline taps are still
                // counted.
                AnalyticsEvent.templateSelected(activity, model.legacyId, from,
                        Integer.toString(getFeedUserId(activity)), model.isVariants());

                Context context = activity;
                if (!UtilsCommon.isOnline(context)) {
                    Utils.showToast(context, R.string.no_connection, ToastType.MESSAGE);
                    return;
                }

                Intent intent = NewPhotoChooserActivity.createLazyIntent(context, model, null, Settings.isCameraPhotoChooser(context, model));

                // Assumes that template items are bound by an FxDocItemHolder; the current value
                // is frozen into transitionValue before the shared-image transition starts.
                TypedContentAdapter.FxDocItemHolder holder = ((TypedContentAdapter.FxDocItemHolder) viewHolder);
                holder.transitionValue = holder.currentValue;

                Bundle options = Utils.getTransitionBundle(context, holder.imageView);
                ContextCompat.startActivity(activity, intent, options);

                markUiAction();
            }
        });
        recyclerView.setAdapter(adapter);

        // Connection changes are delivered for as long as this fragment's lifecycle keeps the
        // subscription.
        ConnectionLiveData.subscribe(context, this, new ConnectionListener(this));
    }

    /**
     * Implemented by a parent fragment that wants the item count after each load of a given feed
     * type.
     */
    public interface UserEffectsChangedListener {

        void onTemplatesCountChanged(@NonNull UserEffectsFragment.Type type, int count);
    }

    /**
     * The feed type is carried in arguments by its ordinal, so reordering the constants changes
     * how saved bundles are read back.
     */
    public enum Type {
        ME,
        USER,
        COMMUNITY;

        public static final String EXTRA = "feed_type";

        @NonNull
        public static Type create(int index) {
            // Any out-of-range index falls back to COMMUNITY, e.g. create(5) or create(-1).
            return (index < 0 || index >= values().length) ? COMMUNITY : values()[index];
        }

        @NonNull
        public static Type restoreState(@Nullable Bundle bundle) {
            return create(bundle != null ? bundle.getInt(EXTRA, 0) : 0);
        }

        @NonNull
        public static String toString(@NonNull Type feedType) {
            switch (feedType) {
                case ME:
                    return "my";
                case USER:
                    return "user";
                case COMMUNITY:
                default:
                    return "community";
            }
        }

        /**
         * Gives a distinct adapter id per feed type; the default branch is not hit by the three
         * current constants.
         */
        public int getAdapterId() {
            switch (this) {
                case USER:
                    return 347002;
                case ME:
                    return 347001;
                case COMMUNITY:
                    return 347003;
                default:
                    return 347009;
            }
        }

        public void saveState(@NonNull Bundle bundle) {
            bundle.putInt(EXTRA, this.ordinal());
        }
    }
}
