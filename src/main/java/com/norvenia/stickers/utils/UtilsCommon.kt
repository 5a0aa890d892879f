// Provisional (helper C, step 3 analytics): only the members the analytics job needs; the owner's version replaces it.
package com.norvenia.stickers.utils

import android.os.Build
import android.os.Environment

object UtilsCommon {
    @JvmStatic
    fun getTag(name: String): String = "PL-" + name

    @JvmField
    val deviceName: String = (Build.MANUFACTURER + " " + Build.MODEL).replace(' ', '_')

    @JvmStatic
    fun isEqual(a: Any?, b: Any?): Boolean = a == b

    @JvmStatic
    fun isExternalStorageMounted(): Boolean = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
}
