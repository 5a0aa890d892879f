/*
 * Lets a list say whether more can load and apply new data through a DiffUtil callback and its
 * result.
 */
package com.norvenia.photolab.loaders;

import androidx.recyclerview.widget.DiffUtil;

import com.norvenia.photolab.adapters.ComputingLayout;

public interface DataLoading<T> extends ComputingLayout {

    boolean canLoadMore();

    DiffUtil.Callback createDiffCallback(T newData);

    void applyDiffResult(T newData, DiffUtil.DiffResult result);
}
