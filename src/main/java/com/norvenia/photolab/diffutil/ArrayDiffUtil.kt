/*
 * Compares two arrays of SameItem for DiffUtil, taking identity from areItemTheSame and content
 * from equals. A null array reports size 0, so DiffUtil requests no positions from it.
 */
package com.norvenia.photolab.diffutil

import androidx.recyclerview.widget.DiffUtil

class ArrayDiffUtil<T : SameItem>(private val oldArray: Array<T>?, private val newArray: Array<T>?) : DiffUtil.Callback() {
    override fun areContentsTheSame(oldPos: Int, newPos: Int): Boolean {
        return oldArray!![oldPos] == newArray!![newPos]
    }

    override fun areItemsTheSame(oldPos: Int, newPos: Int): Boolean {
        return oldArray!![oldPos].areItemTheSame(newArray!![newPos])
    }

    override fun getNewListSize(): Int {
        return newArray?.size ?: 0
    }

    override fun getOldListSize(): Int {
        return oldArray?.size ?: 0
    }
}
