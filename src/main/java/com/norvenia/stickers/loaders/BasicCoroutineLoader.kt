package com.norvenia.stickers.loaders

import android.content.Context
import androidx.loader.content.Loader
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Loader that runs [loadInBackground] in a coroutine and delivers the
 * result on the main thread.
 *
 * @param D the data type to be loaded.
 */
abstract class BasicCoroutineLoader<D>(context: Context) : Loader<D>(context) {
    var task: Job? = null
    var cancelledTask: Job? = null
    var hasPendingTask = false

    fun executePendingTask() {
        // While a cancelled load is still winding down, a new one waits; the cancellation path
        // calls this again to start it.
        if (cancelledTask != null || !hasPendingTask) return

        task = GlobalScope.launch(start = CoroutineStart.ATOMIC) {
            var data: D? = null
            try {
                data = loadInBackground()
                withContext(Dispatchers.Main) {
                    if (!isActive) {
                        onCanceled(data)
                        // Cancelled while loading: undo the content change and clear cancelledTask
                        // before retrying, so the pending load is not blocked.
                        rollbackContentChanged()
                        cancelledTask = null
                        deliverCancellation()
                        executePendingTask()
                    } else if (isAbandoned) {
                        onCanceled(data)
                    } else {
                        commitContentChanged()
                        task = null
                        deliverResult(data)
                    }
                }
            } catch (e: CancellationException) {
                if (!isActive) {
                    withContext(NonCancellable + Dispatchers.Main) {
                        onCanceled(data)
                        rollbackContentChanged()
                        cancelledTask = null
                        deliverCancellation()
                        executePendingTask()
                    }
                } else {
                    throw e
                }
            }
        }

        // launch returns at once, so the flag clears before loading begins.
        hasPendingTask = false
    }

    /**
     * Called if the task was canceled before it was completed.  Gives the class a chance
     * to clean up post-cancellation and to properly dispose of the result.
     */
    open fun onCanceled(data: D?) {}

    /**
     * Called on a worker thread to perform the actual load.
     */
    abstract fun loadInBackground(): D

    override fun onCancelLoad(): Boolean {
        if (task == null && !hasPendingTask) {
            return false
        }

        if (!isStarted) {
            // A stopped loader records the change so it reloads when started again.
            onContentChanged()
        }

        if (hasPendingTask) {
            hasPendingTask = false
            return false
        }

        return (task?.let {
            it.cancel(null)
            val cancelled = it.isCancelled
            // Kept until its coroutine finishes, blocking executePendingTask meanwhile.
            if (cancelled) cancelledTask = it
            task = null
            !cancelled
        }) ?: true
    }

    override fun onForceLoad() {
        super.onForceLoad()
        // Cancel any running load before marking a fresh one pending.
        cancelLoad()
        hasPendingTask = true
        executePendingTask()
    }
}
