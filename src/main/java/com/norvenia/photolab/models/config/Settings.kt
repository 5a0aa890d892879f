package com.norvenia.photolab.models.config

import android.content.Context
import android.util.Log
import com.informe.halloween.R
import com.norvenia.photolab.models.gson.Helper
import com.norvenia.photolab.utils.KtUtils

/**
 * The remote config (snake_case JSON). SyncConfigService fetches it and stores it under KEY_CONFIG
 * in the prefs PREFS_NAME; until one is stored, the config shipped with the app
 * (res/raw/default_config.json) is used.
 */
class Settings {

    /** The config's id, reported as config_id. */
    var id: String? = null
    /** The country the config server located the device in. */
    var geoipCountry: String? = null
    var analyticsFlushSeconds: Int = 30
    /** Per search filter name, its comma-separated keywords. */
    var searchKeywords: LinkedHashMap<String, String?>? = null
    var searchSuggestions: List<SearchSuggestion>? = null
    var feedRecentUrl: String? = null
    var feedBestUrl: String? = null
    var feedTrendingUrl: String? = null
    var content: Content? = null

    class SearchSuggestion {
        /** A search filter name. */
        var id: String? = null
        var title: LocalizedString? = null
    }

    companion object {

        @JvmField
        val TAG: String = KtUtils.getTag(Settings::class)

        const val PREFS_NAME = "remote_config"
        const val KEY_CONFIG = "config"

        @Volatile
        private var instance: Settings? = null

        @JvmStatic
        fun get(context: Context): Settings = instance ?: synchronized(this) {
            instance ?: load(context).also { instance = it }
        }

        private fun load(context: Context): Settings {
            val stored = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_CONFIG, null)
            if (stored != null) {
                try {
                    return parse(stored)
                } catch (e: Throwable) {
                    Log.w(TAG, "stored config unreadable", e)
                }
            }
            val json = context.resources.openRawResource(R.raw.default_config).bufferedReader().use { it.readText() }
            return parse(json)
        }

        /** Throws on JSON that is not a config. */
        @JvmStatic
        fun parse(json: String): Settings =
            Helper.getConfigGson().fromJson(json, Settings::class.java) ?: throw IllegalArgumentException("empty config")

        /** Stores a fetched config; get() answers it from now on. */
        @JvmStatic
        fun store(context: Context, json: String, settings: Settings) {
            synchronized(this) {
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_CONFIG, json).commit()
                instance = settings
            }
        }

        @JvmStatic
        fun getSearchKeywords(context: Context): Map<String, String?>? = get(context).searchKeywords

        @JvmStatic
        fun getSearchSuggestions(context: Context): List<SearchSuggestion>? = get(context).searchSuggestions

        @JvmStatic
        fun getFeedRecentUrl(context: Context): String? = get(context).feedRecentUrl

        @JvmStatic
        fun getFeedBestUrl(context: Context): String? = get(context).feedBestUrl

        @JvmStatic
        fun getFeedTrendingUrl(context: Context): String? = get(context).feedTrendingUrl
    }
}
