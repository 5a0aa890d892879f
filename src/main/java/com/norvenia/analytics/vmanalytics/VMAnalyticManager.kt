package com.norvenia.analytics.vmanalytics

import com.norvenia.analytics.vmanalytics.IVMAnalyticProvider.VMEvent

/**
 * Turns an event and its params into a VMEvent with the current common params (and a timestamp)
 * and hands it to the provider.
 */
class VMAnalyticManager(
    private val provider: IVMAnalyticProvider,
    private val commonParams: () -> Map<String, String?>
) {

    /** The common params events get now. */
    val storedParams: Map<String, String?> get() = commonParams()

    @JvmOverloads
    fun sendEvent(name: String, params: EventParams, forceFlush: Boolean = false) {
        val common = ArrayList<VMEvent.CommonParam>()
        for ((key, value) in storedParams) {
            if (value != null) common.add(VMEvent.CommonParam(key, value))
        }
        common.add(VMEvent.CommonParam("timestamp", System.currentTimeMillis().toString()))
        provider.addEvent(VMEvent(name, params.params.map { VMEvent.Param(it.key, it.value) }, common), forceFlush)
    }

    companion object {
        /** The device id, sent with requests whose events carry none. */
        @JvmStatic
        @Volatile
        var idfa: String? = null
    }
}
