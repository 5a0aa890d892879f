/*
 * Base for web action processors that watch a page load. onStartLoading launches a coroutine in
 * the owner's lifecycleScope that calls onTimeout after timeoutSec seconds, and is cancelled when
 * the owner is destroyed. Each start cancels the previous wait, so at most one is pending. An
 * "onPageFinished" action sends a loading-success analytics event tagged with legacyId and cancels
 * the wait.
 */
package com.norvenia.photolab.utils.web.processors

import android.content.Context
import android.net.Uri
import androidx.lifecycle.LifecycleOwner
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.photolab.utils.web.WebActionUriParser
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

abstract class TimeoutProcessor(private val context: Context, lifecycleOwner: LifecycleOwner, legacyId: String?) : WebActionUriParser.ActionProcessor {

    protected var timeoutJob: Job? = null
    protected val lifecycleOwner: LifecycleOwner = lifecycleOwner
    protected val legacyId: String? = legacyId

    abstract fun onTimeout()

    /** Starts waiting timeoutSec seconds for onPageFinished; none without a timeout. */
    fun onStartLoading(timeoutSec: Int?) {
        cancelTimeout()
        // A null, zero or negative timeout leaves nothing pending; 5 waits 5000 ms.
        if (timeoutSec == null || timeoutSec <= 0) return
        timeoutJob = lifecycleOwner.lifecycleScope.launch { onStartLoadingTimeout(timeoutSec, this@TimeoutProcessor) }
    }

    fun cancelTimeout() {
        timeoutJob?.cancel()
        timeoutJob = null
    }

    override fun process(action: String, uri: Uri): Boolean {
        // Only onPageFinished is claimed; any other action returns false.
        if (action != "onPageFinished") {
            return false
        }

        val analyticManager = AnalyticsWrapper.getAnalyticManager(context)
        val params = EventParams.newBuilder()
        params.putString("tab_legacy_id", legacyId)
        // Sent on every onPageFinished, even when no timeout is pending.
        analyticManager.sendEvent("wv_tab_loading_success", params.build(), false)
        cancelTimeout()

        return true
    }

    companion object {
        private val TAG = KtUtils.getTag2(TimeoutProcessor::class)
    }
}
