package com.norvenia.photolab.utils.web.processors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Waits for the loading timeout and notifies the processor if the scope is still active.
 */
internal suspend fun CoroutineScope.onStartLoadingTimeout(timeoutSec: Int, processor: TimeoutProcessor) {
    val durationMillis = timeoutSec * 1_000L
    delay(durationMillis)
    if (isActive) {
        processor.onTimeout()
    }
}
