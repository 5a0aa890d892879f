package com.norvenia.photolab.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import java.util.concurrent.CancellationException

/** Work that runs in a coroutine (the scope is given) or on a plain thread, and can be stopped. */
class CoroutineOrThread(private val scope: CoroutineScope?) {
    fun isInterrupted(): Boolean = scope?.let { !it.isActive } ?: Thread.currentThread().isInterrupted

    fun throwIfInterrupted() {
        if (!isInterrupted()) return
        if (scope != null) throw CancellationException("cancelled") else throw InterruptedException()
    }
}
