/*
 * Shows a horizontal strip of tag chips loaded by a TagsLoader, optionally limited to the user id
 * passed to newInstance. Loading goes through LoaderManager under one fixed id. The loader is
 * started when the activity is created, on start when none exists and the device is online, and
 * again when connectivity returns. refresh restarts it, and a failure destroys it so that those
 * later triggers can create a fresh one. Results arrive in onSuccess and replace the chip
 * adapter's items. Tapping the search chip opens the host MainActivity's search, while other chips
 * open that tag's composition page.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.informe.halloween.R;
import com.norvenia.photolab.activities.CompositionTagActivity;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.TagChipAdapter;
import com.norvenia.photolab.broadcasts.ConnectionLiveData;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.loaders.RetrofitLoader;
import com.norvenia.photolab.loaders.TagsLoader;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;

public class TagsListFragment extends ToolbarFragment
        implements RetrofitLoader.Callback<List<CompositionAPI.Tag>> {

    public static final String TAG = UtilsCommon.getTag(TagsListFragment.class.getSimpleName());

    /**
     * Fixed id under which LoaderManager keeps the single tags loader; every lookup, start,
     * restart and destroy in this class uses it.
     */
    private static final int TAGS_LOADER_ID = 563432;
    /**
     * Read from the arguments in onViewCreated, which runs before onActivityCreated starts the
     * loader, so createLoader sees the final value; null means no user was passed.
     */
    public Integer userId;
    public TagChipAdapter chipAdapter;
    public RecyclerView recyclerView;

    public static TagsListFragment newInstance(final Integer userId) {
        Bundle arguments = new Bundle();
        // The extra is written only for a non-null id, so onViewCreated can tell "no user" from id
        // 0 through containsKey: newInstance(null) leaves no key and gives null, while
        // newInstance(0) stores the key and gives 0.
        if (userId != null) {
            arguments.putInt("android.intent.extra.UID", userId);
        }
        TagsListFragment fragment = new TagsListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public RetrofitLoader<List<CompositionAPI.Tag>, CompositionAPI> createLoader() {
        final Context ctx = requireContext();
        return new TagsLoader(ctx, RestClient.getClient(ctx), userId);
    }

    public final void startLoader() {
        // initLoader reuses an existing loader with this id instead of creating a new one, so
        // repeated calls do not start duplicate loads.
        LoaderManager.getInstance(this).initLoader(TAGS_LOADER_ID, null, this);
    }

    public void reloadIfNeeded() {
        if (UtilsCommon.isDead(this)) return;

        final Loader<List<CompositionAPI.Tag>> loader = LoaderManager.getInstance(this).getLoader(TAGS_LOADER_ID);
        // A new loader is started only when none exists, meaning it was never started or was
        // destroyed after a failure; an existing loader is left alone.
        if (loader == null) {
            startLoader();
        }
    }

    /** Loads the tags again (FeedFragment refreshes them with the feed). */
    @Override
    public void refresh() {
        if (UtilsCommon.isDead(this)) return;
        // restartLoader discards the current loader and builds a new one through createLoader,
        // which forces a fresh request.
        LoaderManager.getInstance(this).restartLoader(TAGS_LOADER_ID, null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        startLoader();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tags_list, container, false);
    }

    /**
     * Destroying the loader lets reloadIfNeeded and onStart later find no loader and start a new
     * attempt.
     */
    @Override
    public void onFailure(Exception e) {
        if (UtilsCommon.isDead(this)) return;

        // just clear the loader
        LoaderManager.getInstance(this).destroyLoader(TAGS_LOADER_ID);
    }

    @Override
    public void onStart() {
        super.onStart();
        final Context ctx = requireContext();

        Loader<List<CompositionAPI.Tag>> loader = LoaderManager.getInstance(this).getLoader(TAGS_LOADER_ID);
        // Starting is skipped while offline; the connection observer registered in onViewCreated
        // calls reloadIfNeeded once a connection is reported.
        if ((loader == null) && UtilsCommon.isOnline(ctx)) {
            startLoader();
        }
    }

    @Override
    public void onSuccess(List<CompositionAPI.Tag> data) {
        // chipAdapter is null until onViewCreated runs, so results that arrive earlier are
        // dropped.
        if (UtilsCommon.isDead(this) || chipAdapter == null) {
            return;
        }

        // The count is read before items is replaced and is handed to onItemsChanged together with
        // the new list.
        int itemCount = chipAdapter.getItemCount();
        chipAdapter.items = data;
        chipAdapter.onItemsChanged(itemCount);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context ctx = requireContext();

        final Bundle args = getArguments();
        userId = (args != null && args.containsKey("android.intent.extra.UID"))
                ? args.getInt("android.intent.extra.UID") : null;

        // The inflated fragment_tags_list root is cast directly, so that layout's root view must
        // be a RecyclerView.
        recyclerView = (RecyclerView)view;
        recyclerView.setLayoutManager(new LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(chipAdapter = new TagChipAdapter(ctx, new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View view) {
                if (UtilsCommon.isDead(TagsListFragment.this) || recyclerView == null || chipAdapter == null) {
                    return;
                }

                final int pos = holder.getAdapterPosition();
                // Taps are ignored while isUiActionBlocked reports true; opening a tag page calls
                // markUiAction afterwards.
                if (pos == RecyclerView.NO_POSITION
                        || isUiActionBlocked()) {
                    return;
                }

                final CompositionAPI.Tag tag = chipAdapter.getItem(pos);
                if (tag == null) {
                    return;
                }
                final Context ctx = getHostActivity();

                AnalyticsEvent.tagChipClicked(ctx, tag.term, false, null, pos);

                // The search chip is recognised by identity with the shared
                // TagChipAdapter.SEARCH_TAG instance. If the host is not a MainActivity, the tap
                // falls through and opens a tag page with that chip's term like any other chip.
                if (tag == TagChipAdapter.SEARCH_TAG && ctx instanceof MainActivity) {
                    ((MainActivity) ctx).openSearch(true, true);
                } else {
                    String savedValue = null;

                    final Loader<?> loader = LoaderManager.getInstance(TagsListFragment.this).getLoader(TAGS_LOADER_ID);
                    if (loader instanceof TagsLoader) {
                        savedValue = ((TagsLoader)loader).savePrimaryValue;
                    }

                    // Every other chip opens the tag's page.
                    Intent launchIntent = CompositionTagActivity.createIntent(ctx, tag.term);
                    prepareIntent(launchIntent);
                    startActivity(launchIntent);
                    markUiAction();
                }
            }
        }));

        // The observer is bound to this fragment's lifecycle through the subscription and reacts
        // to connectivity changes.
        ConnectionLiveData.subscribe(ctx, this, new ConnectionObserver(this));
    }

    /**
     * onChanged ignores null and false values and reacts only to a reported connection by calling
     * reloadIfNeeded, which does nothing when a loader already exists.
     */
    private static class ConnectionObserver implements Observer<Boolean> {

        @NonNull
        private final TagsListFragment fragment;

        private ConnectionObserver(@NonNull TagsListFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onChanged(@Nullable Boolean isConnected) {
            if (isConnected == null || !isConnected) {
                return;
            }
            fragment.reloadIfNeeded();
        }
    }
}
