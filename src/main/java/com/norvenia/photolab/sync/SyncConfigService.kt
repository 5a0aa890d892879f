package com.norvenia.photolab.sync

import android.content.Context
import android.util.Log
import com.norvenia.photolab.db.DbHelper
import com.norvenia.photolab.events.ConfigSettingsChangedEvent
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.network.OkHttpUtils
import java.util.Locale
import okhttp3.Request
import org.greenrobot.eventbus.EventBus

/**
 * Fetches the current remote config from the config server (prod, dev or test, as chosen in the
 * debug dialog), fills the DB catalog from its content and stores it as Settings. A failed fetch
 * keeps what was stored.
 */
object SyncConfigService {

    private val TAG = KtUtils.getTag(SyncConfigService::class)

    const val CONFIG_URL = "https://config.example/v1/"

    /** Stored by ordinal under EXTRA in the prefs Settings.PREFS_NAME. */
    enum class ConfigType {
        PROD, DEV, TEST;

        companion object {
            const val EXTRA = "config_type"
        }
    }

    @JvmStatic
    fun getConfigType(context: Context): ConfigType {
        val ordinal = context.getSharedPreferences(Settings.PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(ConfigType.EXTRA, 0)
        return ConfigType.values().getOrElse(ordinal) { ConfigType.PROD }
    }

    @JvmStatic
    fun getConfigUrl(type: ConfigType): String = CONFIG_URL + type.name.lowercase(Locale.US) + ".json"

    @JvmStatic
    fun getConfigId(context: Context): String = Settings.get(context).id ?: ""

    @JvmStatic
    fun getGeoipCountry(context: Context): String? = Settings.get(context).geoipCountry

    /** E.g. "PROD: config-7". */
    @JvmStatic
    fun getConfigInfo(context: Context): String = "${getConfigType(context).name}: ${getConfigId(context)}"

    /** Runs the fetch on the calling thread; true when a new config was stored. */
    @JvmStatic
    fun sync(context: Context): Boolean {
        val appContext = context.applicationContext
        try {
            val request = Request.Builder().url(getConfigUrl(getConfigType(appContext))).build()
            OkHttpUtils.getClient(appContext).newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(TAG, "config fetch failed: ${response.code}")
                    return false
                }
                val json = response.body!!.string()
                val settings = Settings.parse(json)
                DbHelper.getInstance(appContext).fillContent(settings.content)
                Settings.store(appContext, json, settings)
            }
        } catch (e: Throwable) {
            Log.w(TAG, "config fetch failed", e)
            return false
        }
        EventBus.getDefault().post(ConfigSettingsChangedEvent())
        return true
    }
}
