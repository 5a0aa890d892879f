/*
 * Robolectric tests of the web banner fragment for the "highload" placement, run after a config
 * sync. show hosts the fragment with a Banner argument, records the Callback calls in calls, and
 * waits until either a call arrives or the WebView loads a page. One test checks that the banner's
 * local HTML file is loaded and that a retry URL reaches the callback. The other removes the
 * banner from BannerHost and expects the placement to be abandoned.
 */
package com.norvenia.photolab.fragments

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.norvenia.photolab.community.Social
import com.norvenia.photolab.community.waitFor
import com.norvenia.photolab.models.Banner
import com.norvenia.photolab.sync.SyncConfigService
import localserver.BannerHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HighLoadWebBannerFragmentTest {

    private val context get() = RuntimeEnvironment.getApplication()
    @get:Rule
    val social = Social()
    private val server get() = social.server
    /**
     * JUnit creates a new instance for each test, so each test starts with an empty list.
     */
    private val calls = mutableListOf<String>()

    @Before
    fun start() {
        assertTrue(SyncConfigService.sync(context))
    }

    // as the feed adds it to its high-load container
    private fun show(): HighLoadWebBannerFragment {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = HighLoadWebBannerFragment()
        fragment.arguments = Bundle().apply { putParcelable(Banner.EXTRA, Banner("highload", context)) }
        fragment.callback = object : HighLoadWebBannerFragment.Callback {
            override fun abandonWebBanner() { calls += "abandon" }
            override fun retryWeb() { calls += "retry" }
        }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // An abandoned placement loads no page, so a callback also ends the wait.
        waitFor("the page or a call") { calls.isNotEmpty() || shadowOf(fragment.webView).lastLoadedUrl != null }
        return fragment
    }

    @Test
    fun highLoadPlacementShowsAndItsRetryReachesTheHost() {
        val fragment = show()

        val page = File(context.filesDir, "banners/highload.html")
        // The page is loaded from the banners folder under the app's files directory.
        assertEquals("file://" + page.absolutePath, shadowOf(fragment.webView).lastLoadedUrl)
        assertEquals("hl-1", fragment.placementResult.bannerId)

        // Calls the fragment's client directly with the retry URL, as a tap in the page would.
        fragment.webViewClient!!.shouldOverrideUrlLoading(fragment.webView, "callback://retry")
        assertEquals(listOf("retry"), calls)
    }

    @Test
    fun placementWithoutBannerIsAbandoned() {
        // The banner is removed after start has synced, just before the fragment is shown.
        server.host<BannerHost>(BannerHost.NAME).banners.remove("highload")
        show()

        assertEquals(listOf("abandon"), calls)
    }
}
