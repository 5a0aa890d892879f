/*
 * Diffs two id arrays, treating equal values as the same item. Contents always count as unchanged,
 * so only inserts, removals and moves are dispatched, never change events. A null array counts as
 * empty.
 */
package com.norvenia.photolab.diffutil

import androidx.recyclerview.widget.DiffUtil

class LongDiffUtil(private val oldIds: LongArray?, private val newIds: LongArray?) : DiffUtil.Callback() {
    override fun areContentsTheSame(oldPos: Int, newPos: Int): Boolean {
        return true
    }

    @Override
    override fun areItemsTheSame(oldPos: Int, newPos: Int): Boolean {
        return oldIds!![oldPos] == newIds!![newPos]
    }

    @Override
    override fun getNewListSize(): Int {
        return newIds?.size ?: 0
    }

    @Override
    override fun getOldListSize(): Int {
        return oldIds?.size ?: 0
    }
}
