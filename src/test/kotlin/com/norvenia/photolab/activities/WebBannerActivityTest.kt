/*
 * Robolectric tests of the web banner screen and of the go-pro dummy ad that opens it. Each test
 * first syncs the config from the local server. A banner is then opened for a placement, and the
 * test checks the page downloaded for it, the JavaScript run when the page finishes, and the
 * purchase flows and close that its callback links trigger. The billing client's record of
 * launched flows is cleared after each test.
 */
package com.norvenia.photolab.activities

import android.os.Looper
import android.widget.ImageView
import android.widget.RelativeLayout
import com.android.billingclient.api.BillingClient
import com.norvenia.photolab.ads.SmartAdDummy
import com.norvenia.photolab.community.Social
import com.norvenia.photolab.community.waitFor
import com.norvenia.photolab.activities.portrait.WebBannerActivityPortrait
import com.norvenia.photolab.models.Banner
import com.norvenia.photolab.sync.SyncConfigService
import java.io.File
import localserver.BannerHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebBannerActivityTest {

    /**
     * An empty BaseActivity subclass that serves as a host for the dummy ad.
     */
    class Host : BaseActivity()

    @get:Rule
    val social = Social()
    private val context get() = social.context

    @Before
    fun start() {
        // The banner placements come from the synced config, so the sync must succeed before any
        // banner opens.
        assertTrue(SyncConfigService.sync(context))
    }

    @After
    fun stop() {
        BillingClient.clearForTest()
    }

    private fun open(placement: String): WebBannerActivity =
        Robolectric.buildActivity(WebBannerActivityPortrait::class.java,
            WebBannerActivity.createIntent(context, Banner(placement, context), false)).setup().get()

    @Test
    fun placementPageLoadsAndItsPurchaseLinksStartThePurchasesThenCloseCloses() {
        val banner = open("on_launch")
        // The page is fetched asynchronously, so the test waits until the WebView has loaded a
        // URL.
        waitFor { shadowOf(banner.webView).lastLoadedUrl != null }

        val page = File(context.filesDir, "banners/on_launch.html")
        // The page is stored under filesDir/banners/<placement>.html and loaded from that file.
        assertEquals("file://" + page.absolutePath, shadowOf(banner.webView).lastLoadedUrl)
        assertEquals("/placement/on_launch", social.server.received().last().path)
        // The WebView shadow does not run pages, so the page-finished callback is called by hand.
        banner.webClient.onPageFinished(banner.webView, shadowOf(banner.webView).lastLoadedUrl)
        assertEquals("before_shown(\"on_launch\");", shadowOf(banner.webView).lastEvaluatedJavascript)
        val links = Regex("href=\"(callback:[^\"]+)\"").findAll(page.readText()).map { it.groupValues[1] }.toList()
        assertEquals(listOf("pro?id=ultimate", "buy_pro", "inapp?id=no_ads", "restore", "close"), links.map { it.removePrefix("callback:") })

        val launched = BillingClient.launchedForTest().size
        // Every link except close must be handled by the client, which returns true. The restore
        // link starts no flow, so four links give three flows.
        for (link in links.dropLast(1)) assertTrue(link, banner.webClient.shouldOverrideUrlLoading(banner.webView, link))
        // Runs the purchase launches that the links posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        val flows = BillingClient.launchedForTest().drop(launched).map { it.sku to it.skuType }
        val pro = BaseActivity.PRO_SUBSCRIPTION to BillingClient.SkuType.SUBS
        assertEquals(listOf(pro, pro, "no_ads" to BillingClient.SkuType.INAPP), flows)
        assertFalse(banner.isFinishing)

        banner.webClient.shouldOverrideUrlLoading(banner.webView, links.last())
        assertTrue(banner.isFinishing)
    }

    @Test
    fun placementWithoutBannerClosesTheScreen() {
        // With its placement taken off the host, the server has no banner to return.
        social.server.host<BannerHost>(BannerHost.NAME).banners.remove("on_launch")
        val banner = open("on_launch")
        waitFor { banner.isFinishing }
        assertEquals("/placement/on_launch", social.server.received().last().path)
    }

    @Test
    fun goProDummyOpensTheBannerOfItsPlacement() {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        val slot = RelativeLayout(host)

        // Puts an ImageView into the slot; a click on the slot must open the banner for the same
        // placement, marked as shown on user action.
        SmartAdDummy.loadDummy(host, slot, "on_launch")
        assertTrue(slot.getChildAt(0) is ImageView)
        slot.performClick()

        val intent = shadowOf(host).nextStartedActivity
        assertEquals(WebBannerActivityPortrait::class.java.name, intent.component!!.className)
        assertEquals("on_launch", intent.getParcelableExtra<Banner>(Banner.EXTRA)!!.placement)
        assertTrue(intent.getBooleanExtra("show_due_to_user_action", false))
    }
}
