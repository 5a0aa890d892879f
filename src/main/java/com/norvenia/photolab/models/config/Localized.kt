package com.norvenia.photolab.models.config

import com.norvenia.photolab.models.gson.Helper

/** A config value given per language code ("en", "de", ...), with "en" as the fallback. */
open class Localized<T> : HashMap<String, T>() {

    companion object {
        const val DEFAULT_LANG = "en"

        @JvmStatic
        fun getJson(value: Localized<*>?): String = Helper.getConfigGson().toJson(value)
    }
}
