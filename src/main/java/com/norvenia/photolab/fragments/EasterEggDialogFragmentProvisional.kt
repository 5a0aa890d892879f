// Provisional (helper C, step 3 analytics): the two companion members of the first-commit
// EasterEggDialogFragment.kt (still left out) that analytics reads, over the same prefs and keys.
// Dropped when step 16 brings that file into the build.
package com.norvenia.photolab.fragments

import android.content.Context
import com.norvenia.stickers.utils.UtilsCommon

class EasterEggDialogFragment {
    companion object {
        val prefsName: String = UtilsCommon.getTag(EasterEggDialogFragment::class.java.simpleName)

        fun isHttpsEnabled(context: Context): Boolean =
            context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean("use_https", true)

        fun getGeoipCountry(context: Context): String? =
            context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString("geoip_country", null)
    }
}
