package com.norvenia.analytics.vmanalytics

import java.net.URLEncoder

interface IVMAnalyticProvider {

    fun addEvent(event: VMEvent, forceFlush: Boolean)

    /**
     * One event: its own params, and the params common to the device and app that are sent once
     * per request.
     */
    class VMEvent(val name: String, val params: List<Param>, val commonParams: List<CommonParam>) {

        class Param(val name: String?, val value: String?)

        class CommonParam(val name: String, val value: String)

        companion object {
            @JvmStatic
            fun urlEncodeCustom(value: String): String = URLEncoder.encode(value, "UTF-8")
        }
    }

    /** An event with its request number. */
    data class EventWithNum(val event: VMEvent, val num: Long)
}
