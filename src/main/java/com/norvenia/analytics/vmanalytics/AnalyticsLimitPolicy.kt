package com.norvenia.analytics.vmanalytics

object AnalyticsLimitPolicy {
    /** The longest request URL: further events of a batch wait for the next request. */
    const val MAX_REQUEST_LEN = 4096

    /** The longest value of a "data." param; other values are cut at 256 characters. */
    const val MAX_EVENT_DATA_PARAM_LEN = 1024
}
