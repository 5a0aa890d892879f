package com.norvenia.photolab.utils.singleton

/** Holds one lazily created instance, built by the creator on the first getInstance. */
open class SingletonHolder<out T>(creator: () -> T) {
    private var creator: (() -> T)? = creator

    @Volatile
    private var instance: T? = null

    fun getInstance(): T = instance ?: synchronized(this) {
        instance ?: creator!!().also {
            instance = it
            creator = null
        }
    }
}
