/*
 * Compares two lists of SameItem for DiffUtil, taking identity from areItemTheSame and content
 * from equals. A null list reports size 0, so DiffUtil never indexes it. The class is open for
 * subclassing.
 */
package com.norvenia.photolab.diffutil

import androidx.recyclerview.widget.DiffUtil

open class ListDiffUtil<T : SameItem>(private val oldList: List<T>?, private val newList: List<T>?) : DiffUtil.Callback() {
    override fun areContentsTheSame(oldPos: Int, newPos: Int): Boolean {
        return oldList!![oldPos] == newList!![newPos]
    }

    override fun areItemsTheSame(oldPos: Int, newPos: Int): Boolean {
        return oldList!![oldPos].areItemTheSame(newList!![newPos])
    }

    override fun getNewListSize(): Int {
        return newList?.size ?: 0
    }

    override fun getOldListSize(): Int {
        return oldList?.size ?: 0
    }
}
