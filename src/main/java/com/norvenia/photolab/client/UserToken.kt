/*
 * Keeps the token and provider in a private preferences file of their own, read fresh through the
 * application context on each call.
 */
package com.norvenia.photolab.client

import android.content.Context
import com.norvenia.photolab.models.SocialProvider

/** The social API's access token of the signed-in user and the provider signed in with. */
object UserToken {

    const val PREFS_NAME = "access_token"
    const val KEY_TOKEN = "token"
    const val KEY_PROVIDER = "provider"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @JvmStatic
    fun getToken(context: Context): String? = prefs(context).getString(KEY_TOKEN, null)

    @JvmStatic
    fun hasToken(context: Context): Boolean = !getToken(context).isNullOrEmpty()

    @JvmStatic
    fun getSocialProvider(context: Context): SocialProvider? =
        prefs(context).getString(KEY_PROVIDER, null)?.let { name ->
            SocialProvider.values().firstOrNull { it.name == name }
        }

    @JvmStatic
    fun set(context: Context, token: String, provider: SocialProvider) {
        // Both keys go in one edit and are committed together; apply() writes to disk
        // asynchronously.
        prefs(context).edit().putString(KEY_TOKEN, token).putString(KEY_PROVIDER, provider.name).apply()
    }

    @JvmStatic
    fun clear(context: Context) {
        // Removes every key in this file, the provider as well as the token.
        prefs(context).edit().clear().apply()
    }
}
