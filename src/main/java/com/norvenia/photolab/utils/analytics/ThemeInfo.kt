/*
 * Builds the analytics theme record from the context's current theme: fromContext resolves three
 * colour attributes through color and reads the night bits of the UI mode, while the Parcel
 * constructor reads the four strings back in declaration order.
 */
package com.norvenia.photolab.utils.analytics

import android.content.Context
import android.content.res.Configuration
import android.os.Parcel
import android.util.TypedValue

/** The app theme's colours (as #rrggbb) and whether it is dark, for the th_* analytics params. */
data class ThemeInfo(val fabBg: String?, val fabIcon: String?, val primary: String?, val dark: String?) {

    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString())

    companion object {
        @JvmStatic
        fun fromContext(context: Context): ThemeInfo {
            // Masking keeps only the night bits, so a day or undefined mode gives "0".
            val night = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            return ThemeInfo(
                color(context, com.google.android.material.R.attr.colorSecondary),
                color(context, com.google.android.material.R.attr.colorOnSecondary),
                color(context, androidx.appcompat.R.attr.colorPrimary),
                if (night == Configuration.UI_MODE_NIGHT_YES) "1" else "0"
            )
        }

        private fun color(context: Context, attr: Int): String? {
            val value = TypedValue()
            // An attribute the theme does not define gives null rather than a colour.
            if (!context.theme.resolveAttribute(attr, value, true)) return null
            // The alpha byte is dropped and %06x keeps leading zeros, so 0xff0000ff gives
            // "#0000ff".
            return String.format("#%06x", value.data and 0xffffff)
        }
    }
}
