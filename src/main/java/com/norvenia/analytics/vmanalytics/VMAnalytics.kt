package com.norvenia.analytics.vmanalytics

import android.content.Context
import java.util.UUID

object VMAnalytics {

    class DeviceInfo(val deviceId: String)

    /**
     * The device id of this install: made once and kept in prefs. It is returned and also passed
     * to the callback.
     */
    @JvmStatic
    fun getDeviceInfo(context: Context, callback: (DeviceInfo?) -> Unit): DeviceInfo? {
        val prefs = context.getSharedPreferences("VMAnalytics", Context.MODE_PRIVATE)
        val id = prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("device_id", it).apply()
        }
        VMAnalyticManager.idfa = id
        return DeviceInfo(id).also(callback)
    }
}
