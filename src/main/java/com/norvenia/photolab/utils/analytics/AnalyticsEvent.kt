package com.norvenia.photolab.utils.analytics

import android.content.Context
import android.util.Log

/** Provisional (step 3 owns it): only the event the UI bases log, written to the log here. */
object AnalyticsEvent {
    @JvmStatic
    fun logBackPressed(context: Context?, handled: Boolean, screenName: String?) {
        Log.d("AnalyticsEvent", "back_pressed handled=$handled screenName=$screenName")
    }
}
