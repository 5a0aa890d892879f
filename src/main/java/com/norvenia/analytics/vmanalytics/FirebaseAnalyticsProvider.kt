package com.norvenia.analytics.vmanalytics

import android.content.Context

/** Reports the analytics module's own errors through the app's Crashlytics. */
class FirebaseAnalyticsProvider private constructor() {

    fun logException(t: Throwable) {
        Crashlytics.Holder.impl?.recordException2(t)
    }

    companion object {
        private val instance = FirebaseAnalyticsProvider()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalyticsProvider = instance
    }
}
