package com.norvenia.photolab.fragments

import android.content.Context
import android.os.Bundle
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.norvenia.photolab.models.Banner
import com.norvenia.photolab.sync.SyncConfigService
import localserver.BannerHost
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import com.norvenia.photolab.community.waitFor

@RunWith(RobolectricTestRunner::class)
class WebBannerDialogFragmentTest {

    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var server: LocalServer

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

    private fun show(): ChinaPrivacyPolicyDialogFragment {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val dialog = ChinaPrivacyPolicyDialogFragment()
        dialog.arguments = Bundle().apply { putParcelable(Banner.EXTRA, Banner("china_privacy_policy", context)) }
        dialog.show(activity.supportFragmentManager, ChinaPrivacyPolicyDialogFragment.TAG)
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    @Test
    fun placementShowsAndReadyCallbackStoresThePolicyAsSeen() {
        val dialog = show()
        waitFor { dialog.webView?.let { shadowOf(it).lastLoadedUrl } != null }

        val page = File(context.filesDir, "banners/china_privacy_policy.html")
        assertEquals("file://" + page.absolutePath, shadowOf(dialog.webView).lastLoadedUrl)
        assertTrue(page.readText().contains("callback:ready"))
        assertEquals("/placement/china_privacy_policy", server.received().last().path)

        dialog.webViewClient!!.shouldOverrideUrlLoading(dialog.webView, "callback:ready")
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(context.getSharedPreferences("firstrun", Context.MODE_PRIVATE).getBoolean("china_privacy_policy", true))
        assertFalse(dialog.isAdded)
    }

    @Test
    fun httpErrorDismissesTheDialog() {
        server.host<BannerHost>(BannerHost.NAME).failWith = 500
        val dialog = show()
        waitFor { !dialog.isAdded && server.received().size > 1 }

        assertFalse(dialog.isAdded)
        assertEquals("/placement/china_privacy_policy", server.received().last().path)
    }
}
