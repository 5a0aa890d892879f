/*
 * Applies new data to a DataLoading target. The DiffUtil result is computed on a background
 * dispatcher within the lifecycle owner's scope and applied on the main thread. Each call stores a
 * new job, and that job first cancels and waits for the previous one, so only the latest data is
 * applied. When nothing is running and either list is empty, the data is applied at once with a
 * null diff result.
 */
package com.norvenia.photolab.diffutil

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import com.norvenia.photolab.loaders.DataLoading
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AsyncDiffSetter<T> constructor(private val lifecycleOwner: LifecycleOwner, private val dataLoadingInstance: DataLoading<T>) {

    private var job: Job? = null

    fun setData(newData: T?) {
        val currentJob = job

        // The shortcut applies only when no job is running. Otherwise the call goes through a new
        // job, so the earlier diff is cancelled first and cannot apply older data after this one.
        if (currentJob == null || currentJob.isCompleted) {
            val diffCallback = dataLoadingInstance.createDiffCallback(newData)

            // no diff is needed when one of the lists is empty
            if (diffCallback.oldListSize <= 0 || diffCallback.newListSize <= 0) {
                dataLoadingInstance.applyDiffResult(newData, null)
                return
            }
        }

        this.job = lifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {

            if (currentJob != null && currentJob.isActive) {
                currentJob.cancelAndJoin()
            }

            // This check catches a cancellation by an even newer call that arrived during the
            // join.
            if (!isActive) return@launch

            val diffCallback = dataLoadingInstance.createDiffCallback(newData)
            val diffResult = DiffUtil.calculateDiff(diffCallback)

            withContext(Dispatchers.Main) {
                // Applying is postponed while the list is computing a layout, checking every
                // 100 ms on the main thread. Cancelling the job ends the wait without applying.
                while (isActive) {
                    if (dataLoadingInstance.isComputingLayout()) {
                        delay(100L)
                    } else {
                        dataLoadingInstance.applyDiffResult(newData, diffResult)
                        break
                    }
                }
            }
        }
    }

}
