package com.norvenia.photolab.diffutil

/** An item that can tell whether another one stands for the same thing (its contents may differ). */
interface SameItem {
    fun areItemTheSame(other: Any?): Boolean
}
