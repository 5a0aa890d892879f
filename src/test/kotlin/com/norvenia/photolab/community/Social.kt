/*
 * A JUnit rule shared by the community tests, plus the top-level waitFor helper. Before each test,
 * the rule starts a LocalServer, publishes its URL in a system property and calls
 * RestClient.tokenChanged. After the test it clears the property and closes the server. Tests seed
 * data through host, sign in by writing a host-issued token to UserToken's preferences, and reach
 * screens through deep links.
 */
package com.norvenia.photolab.community

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.norvenia.photolab.activities.NewPhotoChooserActivity
import com.norvenia.photolab.activities.deeplink.DeepLinksActivity
import com.norvenia.photolab.client.CompositionAPI
import com.norvenia.photolab.client.RestClient
import com.norvenia.photolab.client.UserToken
import com.norvenia.photolab.sync.SyncConfigService
import localserver.ConfigHost
import localserver.LocalServer
import localserver.SocialApiHost
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The local server for a test, its social API host, and signing in a user of it. */
class Social : ExternalResource() {
    lateinit var server: LocalServer
    /**
     * Looked up on the server at each access, so it can be used only between before and after.
     */
    val host: SocialApiHost get() = server.host(SocialApiHost.NAME)
    val context: Context get() = RuntimeEnvironment.getApplication()

    override fun before() {
        server = LocalServer.start(0)
        System.setProperty(LocalServer.PROPERTY, server.url())
        // Called after setProperty, so anything it rebuilds reads this server's URL.
        RestClient.tokenChanged()
    }

    override fun after() {
        System.clearProperty(LocalServer.PROPERTY)
        server.close()
    }

    /**
     * Writes the token the host issues for uid using commit, which is synchronous, so it is stored
     * before the next line runs.
     */
    fun signIn(uid: Int) = context.getSharedPreferences(UserToken.PREFS_NAME, Context.MODE_PRIVATE)
        .edit().putString(UserToken.KEY_TOKEN, host.signIn(uid)).commit()

    /**
     * Fetches the doc with the app's own client; body()!! fails on an error response.
     */
    fun apiDoc(id: Long): CompositionAPI.Doc = RestClient.getClient(context).fetchDoc(id).execute().body()!!

    /** The screen of a post as its link photolab://d/ID opens it, with comments allowed by the config. */
    fun openPost(id: Long): NewPhotoChooserActivity {
        val config = server.host<ConfigHost>(ConfigHost.NAME)
        // Enables comments by rewriting the catalog text. This works only if the exact text
        // "confirm_exit": true, is present; otherwise the catalog is left unchanged.
        config.catalog = config.catalog.replace("\"confirm_exit\": true,", "\"confirm_exit\": true, \"allow_comments\": true,")
        assertTrue(SyncConfigService.sync(context))
        val link = Robolectric.buildActivity(DeepLinksActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("photolab://d/$id"))).setup().get()
        // The link activity finishes once it has forwarded the link; the screen's class is then
        // read from the forwarded intent.
        waitFor("the post's screen") { link.isFinishing }
        val post = shadowOf(link).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(post.component!!.className) as Class<NewPhotoChooserActivity>
        // Built with visible() so that isShown checks on its views can pass.
        return Robolectric.buildActivity(screen, post).setup().visible().get()
    }
}

/** Runs the main looper until the condition holds (loaders and calls work on other threads). */
fun waitFor(what: String = "condition", timeoutMs: Long = 10_000, condition: () -> Boolean) {
    // The condition is checked before each idle. The 20 ms sleep gives other threads time to
    // progress, and the final assert tests once more, so a condition met right at the deadline
    // still passes.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    assertTrue("timed out waiting for $what", condition())
}
