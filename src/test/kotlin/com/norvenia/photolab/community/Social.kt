package com.norvenia.photolab.community

import android.content.Context
import android.os.Looper
import com.norvenia.photolab.client.CompositionAPI
import com.norvenia.photolab.client.RestClient
import com.norvenia.photolab.client.UserToken
import localserver.LocalServer
import localserver.SocialApiHost
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The local server for a test, its social API host, and signing in a user of it. */
class Social : ExternalResource() {
    lateinit var server: LocalServer
    val host: SocialApiHost get() = server.host(SocialApiHost.NAME)
    val context: Context get() = RuntimeEnvironment.getApplication()

    override fun before() {
        server = LocalServer.start(0)
        System.setProperty(LocalServer.PROPERTY, server.url())
        RestClient.tokenChanged()
    }

    override fun after() {
        System.clearProperty(LocalServer.PROPERTY)
        server.close()
    }

    fun signIn(uid: Int) = context.getSharedPreferences(UserToken.PREFS_NAME, Context.MODE_PRIVATE)
        .edit().putString(UserToken.KEY_TOKEN, host.signIn(uid)).commit()

    fun apiDoc(id: Long): CompositionAPI.Doc = RestClient.getClient(context).fetchDoc(id).execute().body()!!
}

/** Runs the main looper until the condition holds (loaders and calls work on other threads). */
fun waitFor(what: String = "condition", timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    assertTrue("timed out waiting for $what", condition())
}
