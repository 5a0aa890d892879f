/*
 * Shows tag search results in the list inherited from SearchFragment, querying the composition API
 * through Retrofit. onViewCreated must run first: it obtains the API client and adapter, attaches
 * the adapter to recyclerView and starts an empty-term search, and until then search returns
 * without doing anything. Each search cancels the call still in flight, switches the screen to the
 * progress view and enqueues a new call. That call's callback either fills the adapter or shows
 * the empty or error state. Tapping a result logs an analytics event and opens that tag's
 * composition page.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.informe.halloween.R;
import com.norvenia.photolab.activities.CompositionTagActivity;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.TagSearchListAdapter;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TagSearchFragment extends SearchFragment {
    static {
        UtilsCommon.getTag(TagSearchFragment.class.getSimpleName());
    }

    /**
     * Only the most recent request is kept here, so the next search can cancel it before replacing
     * it.
     */
    public Call<List<CompositionAPI.Tag>> searchCall;
    public CompositionAPI api;
    public TagSearchListAdapter adapter;

    @Override
    public int getEmptyMessageRes() {
        return R.string.search_nothing_found;
    }

    @Override
    public int getTitleRes() {
        return R.string.search_tags;
    }

    @Override
    public void search(String term) {

        // api is set in onViewCreated, so a search requested before the view exists is dropped
        // instead of running against a null client.
        if (api == null) {
            return;
        }

        // Cancelling the previous call keeps a slower, older response from overwriting newer
        // results; that cancelled call's onFailure sees isCanceled and reports no error.
        if (searchCall != null && !searchCall.isCanceled()) {
            searchCall.cancel();
        }

        // An empty or null term asks for the best tags instead of hints, which the initial
        // search("") in onViewCreated relies on.
        if (TextUtils.isEmpty(term)) {
            searchCall = api.searchBest();
        } else {
            searchCall = api.searchHints(term);
        }

        // The result and empty views are both hidden while loading, and the callback decides which
        // one to reveal.
        emptyView.setVisibility(View.INVISIBLE);
        recyclerView.setVisibility(View.INVISIBLE);
        progressView.setVisibility(View.VISIBLE);

        searchCall.enqueue(new Callback<List<CompositionAPI.Tag>>() {
            @Override
            public void onResponse(final Call<List<CompositionAPI.Tag>> call,
                                   Response<List<CompositionAPI.Tag>> response) {

                // The response can arrive after the fragment is gone, and in that case no views
                // are touched.
                if (UtilsCommon.isDead(TagSearchFragment.this)) {
                    return;
                }

                hideProgress();

                if (ErrorHandler.checkResponse(getContext(), response)) {
                    List<CompositionAPI.Tag> tags = response.body();
                    // A null body is treated as an empty list, so a successful response with no
                    // tags still reaches the empty-state check below.
                    adapter.items = tags == null ? Collections.emptyList() : tags;
                    adapter.notifyDataSetChanged();
                    if (adapter.getItemCount() <= 0) {
                        recyclerView.setVisibility(View.INVISIBLE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    showError();
                }
            }

            @Override
            public void onFailure(final Call<List<CompositionAPI.Tag>> call, Throwable t) {

                if (UtilsCommon.isDead(TagSearchFragment.this)) {
                    return;
                }

                hideProgress();

                // A call cancelled because a newer search replaced it also lands here; the
                // progress view is still hidden, but only real failures are reported and show the
                // error state.
                if (!call.isCanceled()) {
                    ErrorHandler.handle(TagSearchFragment.this.getContext(), t);
                    showError();
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = getContext();
        api = RestClient.getClient(context);

        adapter = new TagSearchListAdapter(context, new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View view) {
                if (UtilsCommon.isDead(TagSearchFragment.this)) {
                    return;
                }

                // NO_POSITION means the holder is unbound or its position is pending, so there is
                // no reliable item to open.
                final int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }

                final CompositionAPI.Tag item = adapter.getItem(pos);

                if (item == null) {
                    return;
                }

                final Context context = getContext();
                AnalyticsEvent.tagClicked(context, item.term, "search", null);
                final Intent intent = CompositionTagActivity.createIntent(context, item.term);
                prepareIntent(intent);
                context.startActivity(intent);
            }
        });

        recyclerView.setAdapter(adapter);

        search("");
    }

}
