package com.norvenia.photolab.utils.analytics

import android.content.Context
import android.util.Log

/** Provisional (step 3 owns it): only the member the UI bases call; here the error is only logged. */
object AnalyticsUtils {
    private const val TAG = "AnalyticsUtils"

    @JvmStatic
    fun logException(t: Throwable, context: Context?) {
        Log.w(TAG, t)
    }
}
