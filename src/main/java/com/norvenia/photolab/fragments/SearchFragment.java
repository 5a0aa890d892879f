/*
 * Subclasses supply the hint through getTitleRes and the search itself. This base inflates
 * fragment_search, binds its views in onViewCreated, and calls search only when the trimmed query
 * changes. hideProgress, resetState and showError switch what is visible among the progress, the
 * list and the empty text.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.informe.halloween.R;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * The search screen's base: a query field whose trimmed text goes to search on each change, a
 * filter line (hidden unless a subclass shows it), and the results list with its empty text and
 * progress.
 */
public abstract class SearchFragment extends ToolbarFragment {

    public static final String TAG = UtilsCommon.getTag(SearchFragment.class.getSimpleName());

    public EditText queryView;
    public TextView filterText;
    public RecyclerView recyclerView;
    public TextView emptyView;
    public View progressView;
    /**
     * Starts null, so the first change, even to an empty string, triggers a search.
     */
    public String mLastTrimmedText;

    @StringRes
    public abstract int getTitleRes();

    @StringRes
    public int getEmptyMessageRes() {
        return R.string.search_nothing_found;
    }

    @StringRes
    public int getEmptyTextRes() {
        // Overriding getEmptyMessageRes alone is enough to change the text that resetState sets.
        return getEmptyMessageRes();
    }

    public abstract void search(String query);

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        queryView = view.findViewById(android.R.id.input);
        filterText = view.findViewById(R.id.search_filter);
        recyclerView = view.findViewById(android.R.id.list);
        emptyView = view.findViewById(android.R.id.empty);
        progressView = view.findViewById(android.R.id.progress);
        // The title resource doubles as the query hint.
        queryView.setHint(getTitleRes());
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        queryView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: typing "cat" and then a trailing space gives "cat" both times, so no
                // second search runs. Clearing the field searches with an empty string.
                String trimmed = s.toString().trim();
                if (!trimmed.equals(mLastTrimmedText)) {
                    mLastTrimmedText = trimmed;
                    search(trimmed);
                }
            }
        });
    }

    public void hideProgress() {
        progressView.setVisibility(View.GONE);
        // Leaves the empty text as it was.
        recyclerView.setVisibility(View.VISIBLE);
    }

    public void resetState() {
        hideProgress();
        // The empty text is set but kept INVISIBLE, so it holds its layout space until something
        // shows it.
        emptyView.setText(getEmptyTextRes());
        emptyView.setVisibility(View.INVISIBLE);
    }

    public void showError() {
        recyclerView.setVisibility(View.INVISIBLE);
        // The error string is formatted with an empty argument. The list goes INVISIBLE and the
        // progress is left as it is.
        emptyView.setText(getString(R.string.error_unknown, ""));
        emptyView.setVisibility(View.VISIBLE);
    }
}
