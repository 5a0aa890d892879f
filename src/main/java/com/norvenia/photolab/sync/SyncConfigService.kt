// Provisional (helper C, step 3 analytics): only the members the analytics job needs; the owner's version replaces it.
package com.norvenia.photolab.sync

import android.content.Context

object SyncConfigService {
    @JvmStatic
    fun getConfigId(context: Context): String = prefs(context).getString("config_id", "") ?: ""

    @JvmStatic
    fun getGeoipCountry(context: Context): String? = prefs(context).getString("geoip_country", null)

    private fun prefs(context: Context) = context.getSharedPreferences("remote_config", Context.MODE_PRIVATE)
}
