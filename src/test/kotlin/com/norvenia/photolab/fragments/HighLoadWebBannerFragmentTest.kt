package com.norvenia.photolab.fragments

import android.os.Bundle
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.norvenia.photolab.models.Banner
import com.norvenia.photolab.sync.SyncConfigService
import localserver.BannerHost
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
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
    private lateinit var server: LocalServer
    private val calls = mutableListOf<String>()

    @Before
    fun start() {
        server = LocalServer.start(0)
        System.setProperty(LocalServer.PROPERTY, server.url())
        assertTrue(SyncConfigService.sync(context))
    }

    @After
    fun stop() {
        System.clearProperty(LocalServer.PROPERTY)
        server.close()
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
        val end = System.currentTimeMillis() + 5000
        while (calls.isEmpty() && shadowOf(fragment.webView).lastLoadedUrl == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return fragment
    }

    @Test
    fun highLoadPlacementShowsAndItsRetryReachesTheHost() {
        val fragment = show()

        val page = File(context.filesDir, "banners/highload.html")
        assertEquals("file://" + page.absolutePath, shadowOf(fragment.webView).lastLoadedUrl)
        assertEquals("hl-1", fragment.placementResult.bannerId)

        fragment.webViewClient!!.shouldOverrideUrlLoading(fragment.webView, "callback://retry")
        assertEquals(listOf("retry"), calls)
    }

    @Test
    fun placementWithoutBannerIsAbandoned() {
        server.host<BannerHost>(BannerHost.NAME).banners.remove("highload")
        show()

        assertEquals(listOf("abandon"), calls)
    }
}
