package com.norvenia.photolab.client

import android.content.Context

/** The signed-in user's profile, as the social API gave it (prefs "current_profile"). */
object Profile {

    const val PREFS_NAME = "current_profile"
    const val KEY_USER_ID = "user_id"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** The user's uid, or 0 when nobody is signed in. */
    @JvmStatic
    fun getUserId(context: Context): Int = prefs(context).getInt(KEY_USER_ID, 0)

    @JvmStatic
    fun setUserId(context: Context, uid: Int) {
        prefs(context).edit().putInt(KEY_USER_ID, uid).apply()
    }

    /** The link to the signed-in user's profile (the app's user deep link), or null when nobody is signed in. */
    @JvmStatic
    fun getShareUrl(context: Context): String? = getUserId(context).takeIf { it > 0 }?.let { "photolab://u/$it" }

    enum class Gender {
        MALE, FEMALE;

        companion object {
            /** "1" male, "2" female, "-1" unknown: the value the analytics params carry. */
            @JvmStatic
            fun toString(gender: Gender?): String = when (gender) {
                MALE -> "1"
                FEMALE -> "2"
                null -> "-1"
            }
        }
    }
}
