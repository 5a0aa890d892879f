/*
 * Tests the privacy policy dialog that the main screen shows once the synced config reports the
 * country as CN. The launch helper rewrites the config host's catalog from US to CN, syncs again,
 * clears the ad manager and starts the main screen. One test follows the dialog from the placement
 * fetch through the saved page to the ready callback; the other makes the banner host answer 500
 * and expects the dialog to be removed.
 */
package com.norvenia.photolab.fragments

import android.content.Context
import android.os.Looper
import com.norvenia.photolab.activities.MainActivity
import com.norvenia.photolab.community.Social
import com.norvenia.photolab.sync.SyncConfigService
import com.norvenia.photolab.utils.AdHelper
import localserver.BannerHost
import localserver.ConfigHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import com.norvenia.photolab.community.waitFor

@RunWith(RobolectricTestRunner::class)
class WebBannerDialogFragmentTest {

    private val context get() = RuntimeEnvironment.getApplication()
    @get:Rule
    val social = Social()
    private val server get() = social.server

    @Before
    fun start() {
        // A first sync with the unchanged catalog must succeed before launch edits it.
        assertTrue(SyncConfigService.sync(context))
    }

    /** A user in China starts the app: the main screen shows the policy. */
    private fun launch(): MainActivity {
        val config = server.host<ConfigHost>(ConfigHost.NAME)
        // The replace only works if the catalog contains this exact spacing of the geoip_country
        // entry; otherwise nothing changes and no policy dialog appears.
        config.catalog = config.catalog.replace("\"geoip_country\": \"US\"", "\"geoip_country\": \"CN\"")
        assertTrue(SyncConfigService.sync(context))
        // Resets the shared ad manager before the main screen starts.
        AdHelper.adManager = null
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun MainActivity.policy() = supportFragmentManager.findFragmentByTag(ChinaPrivacyPolicyDialogFragment.TAG) as ChinaPrivacyPolicyDialogFragment?

    private fun fetchedPolicy() = server.received().any { it.path == "/placement/china_privacy_policy" }

    @Test
    fun placementShowsAndReadyCallbackStoresThePolicyAsSeen() {
        val dialog = launch().policy()!!
        // The web view is created and loaded asynchronously, so the test polls until it has loaded
        // a URL.
        waitFor { dialog.webView?.let { shadowOf(it).lastLoadedUrl } != null }

        val page = File(context.filesDir, "banners/china_privacy_policy.html")
        // The page is loaded from the file saved under filesDir/banners rather than from the
        // server, and that file contains the callback:ready link.
        assertEquals("file://" + page.absolutePath, shadowOf(dialog.webView).lastLoadedUrl)
        assertTrue(page.readText().contains("callback:ready"))
        assertTrue(fetchedPolicy())

        // Feeding the ready link to the web view client triggers the callback. The policy is then
        // stored as seen (china_privacy_policy is false in firstrun, whose default here is true),
        // and the dialog is removed.
        dialog.webViewClient!!.shouldOverrideUrlLoading(dialog.webView, "callback:ready")
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(context.getSharedPreferences("firstrun", Context.MODE_PRIVATE).getBoolean("china_privacy_policy", true))
        assertFalse(dialog.isAdded)
    }

    @Test
    fun httpErrorDismissesTheDialog() {
        server.host<BannerHost>(BannerHost.NAME).failWith = 500
        val main = launch()
        // With a 500 answer, the policy fragment goes away; the placement is still requested
        // first.
        waitFor { main.policy() == null }

        assertTrue(fetchedPolicy())
    }
}
