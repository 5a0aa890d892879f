// Provisional (helper C, step 3 analytics): only the members the analytics job needs; the owner's version replaces it.
package com.norvenia.photolab.utils

import android.content.Context
import android.provider.Settings
import java.util.UUID

object Utils {
    /** This install's id, made once. */
    @JvmStatic
    fun getPlid(context: Context): String = installId(context, "plid")

    @JvmStatic
    fun getAid(context: Context): String = installId(context, "aid")

    @JvmStatic
    fun getAndroidId(context: Context, allowCustom: Boolean): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    private fun installId(context: Context, key: String): String {
        val prefs = context.getSharedPreferences("Utils", Context.MODE_PRIVATE)
        return prefs.getString(key, null) ?: UUID.randomUUID().toString().also { prefs.edit().putString(key, it).apply() }
    }
}
