// Stands in for the companion of EasterEggDialogFragment.kt (the debug settings dialog), which is on
// the left-out list until the classes it needs exist: the two members that analytics reads, over
// the same prefs and keys. This file goes when EasterEggDialogFragment.kt comes into the build.
package com.norvenia.photolab.fragments

import android.content.Context
import com.norvenia.stickers.utils.UtilsCommon

class EasterEggDialogFragment {
    companion object {
        @JvmField
        val prefsName: String = UtilsCommon.getTag(EasterEggDialogFragment::class.java.simpleName)

        fun isHttpsEnabled(context: Context): Boolean =
            context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean("use_https", true)

        fun getGeoipCountry(context: Context): String? =
            context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString("geoip_country", null)
    }
}
