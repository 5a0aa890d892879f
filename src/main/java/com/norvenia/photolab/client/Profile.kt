// Provisional (helper C, step 3 analytics): only the members the analytics job needs; the owner's version replaces it.
package com.norvenia.photolab.client

import android.content.Context

object Profile {
    @JvmStatic
    fun getUserId(context: Context): Int =
        context.getSharedPreferences("current_profile", Context.MODE_PRIVATE).getInt("user_id", -1)

    enum class Gender {
        Male, Female;

        companion object {
            /** "-1" when unknown, otherwise the ordinal. */
            @JvmStatic
            fun toString(gender: Gender?): String = gender?.ordinal?.toString() ?: "-1"
        }
    }
}
