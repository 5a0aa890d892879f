package com.norvenia.photolab.utils.singleton

/** Holds one lazily created instance, built from the argument of the first getInstance. */
open class SingletonHolder1<out T, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator

    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T = instance ?: synchronized(this) {
        instance ?: creator!!(arg).also {
            instance = it
            creator = null
        }
    }
}
