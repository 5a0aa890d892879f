/*
 * Checks how RestClient handles the access token against the local social API. The stored token is
 * sent as Access-Token, and a 401 is retried once with whatever token is stored by then. If the
 * retry is refused too, that second 401 is what the caller gets.
 */
package com.norvenia.photolab.client

import android.content.Context
import com.norvenia.photolab.community.Social
import com.norvenia.photolab.utils.network.OkHttpUtils
import localserver.SocialApiHost
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RestClientTest {

    private val context get() = RuntimeEnvironment.getApplication()
    @get:Rule
    val social = Social()
    private val server get() = social.server

    /**
     * commit writes at once, so the next request reads the new token.
     */
    private fun storeToken(token: String) = context.getSharedPreferences(UserToken.PREFS_NAME, Context.MODE_PRIVATE)
        .edit().putString(UserToken.KEY_TOKEN, token).commit()

    @Test
    fun sendsTokenAndRetriesOnceOn401() {
        val social = server.host<SocialApiHost>(SocialApiHost.NAME)
        // Signed in and then out, so the host refuses this token with 401.
        val stale = social.signIn(5).also { social.signOut(it) }
        val fresh = social.signIn(5)
        val doc = social.post(1, 100, null, "https://r.example/1.jpg", null).id
        storeToken(stale)
        // The token is refreshed (as a sign-in elsewhere would) when the stale one is refused.
        val refreshing = OkHttpUtils.getInstance(context).newClientBuilder().addNetworkInterceptor { chain ->
            chain.proceed(chain.request()).also { if (it.code == 401) storeToken(fresh) }
        }

        assertEquals(200, RestClient.createNewClient(context, refreshing).like(doc).execute().code())
        // The like sent two requests, the stale token first and the fresh one on the retry.
        assertEquals(listOf(stale, fresh), server.received().map { it.header("Access-Token") })
        assertEquals(setOf(5), social.likes(doc))

        // Without a refresh the retry is refused too, and that second 401 reaches the caller.
        storeToken(stale)
        assertEquals(401, RestClient.getClient(context).unlike(doc).execute().code())
        // Four requests in all, two from the like and two from the refused unlike; the unlike
        // changed nothing.
        assertEquals(4, server.received().size)
        assertEquals(setOf(5), social.likes(doc))
    }
}
