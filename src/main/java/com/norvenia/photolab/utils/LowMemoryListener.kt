/*
 * Reports memory pressure to analytics: onLowMemory and critical trim callbacks each send one
 * "on_system_low_memory" event, tagged with whether it came from a trim, along with device RAM
 * facts. Other trim levels and configuration changes send nothing.
 */
package com.norvenia.photolab.utils

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.stickers.utils.UtilsCommon

class LowMemoryListener(private val context: Context) :
    ComponentCallbacks2 {
    override fun onLowMemory() {
        reportLowMemory(false)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
    }

    override fun onTrimMemory(level: Int) {
        // Only TRIM_MEMORY_RUNNING_CRITICAL is reported; levels such as TRIM_MEMORY_RUNNING_LOW or
        // TRIM_MEMORY_UI_HIDDEN fall through and send no event.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            reportLowMemory(true)
        } else {
            "onTrimMemory level $level"
        }
    }

    private fun reportLowMemory(isTrim: Boolean) {
        val manager = AnalyticsWrapper.getAnalyticManager(context)
        val params = EventParams.newBuilder()
        // These flags go out as the strings "1" or "0", while isBlacklisted below is sent as a
        // boolean.
        params.putString("is_trim", if (isTrim) "1" else "0")
        params.putString("isLowMemory", if (UtilsCommon.isLowMemory(context)) "1" else "0")
        params.putBoolean("isBlacklisted", UtilsCommon.isBlacklisted(context))
        // Integer division by 1048576 truncates, so 3221225472 becomes "3072" and any value under
        // 1048576 becomes "0".
        params.putString(
            "totalRamMB",
            (UtilsCommon.getTotalRAM(context) / 1048576L).toString()
        )
        manager.sendEvent("on_system_low_memory", params.eventParams, false)
    }

    companion object {
        private val TAG = KtUtils.getTag(LowMemoryListener::class)
    }
}
