package com.norvenia.photolab.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** A click on a view of a list row; the holder tells the row, the view tells which part of it. */
public interface OnItemClickListener {
    void onItemClick(RecyclerView.ViewHolder holder, View view);

    interface OnItemLongClickListener extends OnItemClickListener {
        boolean onItemLongClick(RecyclerView.ViewHolder holder, View view);
    }
}
