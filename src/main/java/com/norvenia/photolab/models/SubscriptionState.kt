// Provisional (helper C, step 3 analytics): only the members the analytics job needs; the owner's version replaces it.
package com.norvenia.photolab.models

import android.content.Context

/** No purchase is known: every value is absent (unpaid). */
object SubscriptionState {
    @JvmStatic
    fun getSku(context: Context): String? = null

    @JvmStatic
    fun getState(context: Context): String? = null

    @JvmStatic
    fun isTrial(context: Context): Boolean = false

    @JvmStatic
    fun getReason(context: Context): String? = null
}
