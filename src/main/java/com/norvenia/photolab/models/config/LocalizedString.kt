package com.norvenia.photolab.models.config

import android.content.Context
import com.norvenia.photolab.models.gson.Helper
import java.util.Locale

class LocalizedString : Localized<String>() {

    companion object {

        @JvmStatic
        fun fromJson(json: String?): LocalizedString? =
            json?.let { Helper.getConfigGson().fromJson(it, LocalizedString::class.java) }

        /** A text that has one language only (an effect's title) stands as it is. */
        @JvmStatic
        fun getLocalized(context: Context?, value: String?): String? = value

        /** The text for the device's language, else the default text. */
        @JvmStatic
        fun getLocalized(context: Context?, value: LocalizedString?): String? {
            if (value == null) return null
            val lang = (context?.resources?.configuration?.locales?.get(0) ?: Locale.getDefault()).language
            return value[lang] ?: getDefault(value)
        }

        /** A text that has one language only (an effect's title) is its own default. */
        @JvmStatic
        fun getDefault(value: String?): String? = value

        /** The "en" text, else the first one given. */
        @JvmStatic
        fun getDefault(value: LocalizedString?): String? =
            value?.let { it[Localized.DEFAULT_LANG] ?: it.values.firstOrNull() }
    }
}
