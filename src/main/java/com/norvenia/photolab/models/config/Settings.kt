// Provisional (helper C, step 3 analytics): only the members the analytics job needs; the owner's version replaces it.
package com.norvenia.photolab.models.config

import android.content.Context

class Settings private constructor(context: Context) {
    val analyticsFlushSeconds: Int =
        context.getSharedPreferences("remote_config", Context.MODE_PRIVATE).getInt("analytics_flush_seconds", 30)

    companion object {
        @JvmStatic
        fun get(context: Context): Settings = Settings(context)
    }
}
