package com.norvenia.photolab.utils.analytics

import android.content.Context
import android.util.Log
import com.norvenia.analytics.vmanalytics.Crashlytics

object AnalyticsUtils {
    private const val TAG = "AnalyticsUtils"

    /** Logs the error and records it as a non-fatal report. */
    @JvmStatic
    fun logException(t: Throwable, context: Context?) {
        Log.w(TAG, t)
        (Crashlytics.Holder.impl ?: Crashlytics.Holder.stubCrashlytics).recordException2(t)
    }

    /** Adds a line to the log that goes with the next report. */
    @JvmStatic
    fun logMessage(message: String) {
        (Crashlytics.Holder.impl ?: Crashlytics.Holder.stubCrashlytics).log2(message)
    }

    /** The simple class name of the activity or fragment, or null. */
    @JvmStatic
    fun getScreenName(owner: Any?): String? = owner?.javaClass?.simpleName
}
