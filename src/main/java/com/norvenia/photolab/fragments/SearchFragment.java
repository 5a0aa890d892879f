package com.norvenia.photolab.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.informe.halloween.R;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * A search panel: a query field, an optional filter chip, the results list and the empty and
 * progress views. Each change of the trimmed query runs search().
 */
public abstract class SearchFragment extends ToolbarFragment {
    public static final String TAG = UtilsCommon.getTag(SearchFragment.class.getSimpleName());

    public EditText queryView;
    public TextView filterText;
    public RecyclerView recyclerView;
    public TextView emptyView;
    public View progressView;
    public String mLastTrimmedText;

    public abstract int getTitleRes();

    public int getEmptyTextRes() {
        return R.string.search_nothing_found;
    }

    public int getEmptyMessageRes() {
        return getEmptyTextRes();
    }

    public abstract void search(String query);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        queryView = view.findViewById(R.id.query);
        filterText = view.findViewById(R.id.filter);
        recyclerView = view.findViewById(R.id.recyclerView);
        emptyView = view.findViewById(R.id.empty);
        progressView = view.findViewById(R.id.progress);
        queryView.setHint(getTitleRes());
        emptyView.setText(getEmptyMessageRes());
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
                String trimmed = s.toString().trim();
                if (!TextUtils.equals(trimmed, mLastTrimmedText)) {
                    mLastTrimmedText = trimmed;
                    search(trimmed);
                }
            }
        });
    }

    /** Shows the list, as a new result arrives. */
    public void resetState() {
        hideProgress();
        emptyView.setText(getEmptyMessageRes());
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressView.setVisibility(View.GONE);
    }

    public void showError() {
        recyclerView.setVisibility(View.INVISIBLE);
        emptyView.setText(R.string.no_connection);
        emptyView.setVisibility(View.VISIBLE);
    }
}
