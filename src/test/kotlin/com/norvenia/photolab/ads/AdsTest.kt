/*
 * Exercises the ad code against the Social rule's local hosts. It covers AdPreloadManager
 * preloading result and exit ads, the web interstitial shown over a fragment, web rect and
 * placement ads loaded into a WebView, the exit dialog's two buttons, and the absence of ads while
 * a subscription is owned. Each test clears the cached manager and syncs the config first, so
 * getAdManager builds a fresh manager from the synced ad settings, and test billing state is
 * cleared afterwards. Ad traffic is checked through the requests the server recorded for the ads
 * host. URLs under /nofill/ are the ones the no-fill tests rely on.
 */
package com.norvenia.photolab.ads

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.android.billingclient.api.BillingClient
import com.informe.halloween.R
import com.norvenia.photolab.activities.ToolbarActivity
import com.norvenia.photolab.ads.appexit.AppExitAdDialogFragment
import com.norvenia.photolab.ads.interstitial.AdMobInterstitialAd
import com.norvenia.photolab.ads.interstitial.InterstitialAd
import com.norvenia.photolab.ads.interstitial.WebInterstitialAd
import com.norvenia.photolab.ads.rect.WebPlacementRectAd
import com.norvenia.photolab.ads.rect.WebViewRectAd
import com.norvenia.photolab.community.Social
import com.norvenia.photolab.community.waitFor
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.sync.SyncConfigService
import com.norvenia.photolab.utils.AdHelper
import localserver.AdsHost
import localserver.BannerHost
import localserver.ConfigHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdsTest {

    /**
     * A bare ToolbarActivity that hosts the fragments and dialogs the ads attach to.
     */
    class Screen : ToolbarActivity()

    private val context get() = RuntimeEnvironment.getApplication()
    @get:Rule
    val social = Social()
    private val server get() = social.server

    @Before
    fun start() {
        // Without this the manager cached by an earlier test, with its preloaded ads, would be
        // reused.
        AdHelper.adManager = null
        assertTrue(SyncConfigService.sync(context))
    }

    @After
    fun stop() {
        BillingClient.clearForTest()
    }

    /**
     * The cast fails if the synced config yields a different kind of manager.
     */
    private val manager get() = AdHelper.getAdManager(context) as AdPreloadManager

    /**
     * Waits at most five seconds for the condition.
     */
    private fun waitFor(condition: () -> Boolean) = waitFor("condition", 5000, condition)

    private fun adRequests() = server.received().filter { it.host == AdsHost.NAME }

    /** The exit slot's rect ad, its page fetched and (as the WebView would) finished. */
    private fun loadedExitAd(): WebViewRectAd {
        manager.preloadExitAd()
        val ad = manager.exitAd as WebViewRectAd
        waitFor { ad.webView != null }
        // A Robolectric WebView never finishes loading, so onPageFinished is called by hand with
        // the ad's own URL, as a real WebView would call it once the page loaded.
        ad.webViewClient.onPageFinished(ad.webView, ad.adSettings.url)
        return ad
    }

    @Test
    fun interstitialBeforeResultFallsBackFromAdMobToTheWebPage() {
        manager.preloadResultAd()
        // Idling lets the AdMob request fail, as it does under test, so getResultAd hands out the
        // web interstitial next.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue((manager.resultAds[0] as AdMobInterstitialAd).isFailed)
        val ad = manager.getResultAd() as WebInterstitialAd

        val screen = Robolectric.buildActivity(Screen::class.java).setup().get()
        val host = Fragment()
        screen.supportFragmentManager.beginTransaction().add(host, "host").commitNow()
        var closed = 0
        // The closing callback counts calls, so the test can tell that the ad has not closed early
        // and has closed exactly once.
        ad.show(host, Uri.parse("file:///result.jpg"), Uri.parse("https://results.example/r.jpg")) { closed++ }
        waitFor { host.childFragmentManager.fragments.isNotEmpty() }

        val head = adRequests().single()
        // Showing the ad sends one HEAD request to /preresult carrying the result's URL as
        // result_url.
        assertEquals("HEAD /preresult", head.method + " " + head.path)
        assertEquals("https://results.example/r.jpg", head.params()["result_url"])
        val dialog = host.childFragmentManager.fragments.single() as WebInterstitialAd.WebInterstitialDialogFragment
        assertEquals(0, closed)
        // the page's "Continue" link
        assertTrue(dialog.webViewClient!!.shouldOverrideUrlLoading(dialog.webView!!, "callback:close"))
        // The close link ends the ad through the callback exactly once.
        assertEquals(1, closed)
    }

    @Test
    fun interstitialFoundWhileTheScreenIsStoppedShowsWhenItReturns() {
        val settings = Settings.Ads.AdSettings().apply {
            type = "preresult"; provider = "webview"; url = "https://ads.example/preresult"
        }
        val ad = WebInterstitialAd(context, settings, "result", 1)
        val controller = Robolectric.buildActivity(Screen::class.java).setup()
        val host = Fragment()
        controller.get().supportFragmentManager.beginTransaction().add(host, "host").commitNow()
        ad.show(host, Uri.parse("file:///result.jpg"), Uri.parse("https://results.example/r.jpg")) { }
        // The screen stops before the ad is found, and waiting on shown confirms the ad was found
        // while it was stopped.
        controller.pause().stop()
        waitFor { ad.shown }

        // The dialog is added only once the screen resumes, which idling the looper then
        // completes.
        controller.start().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(host.childFragmentManager.fragments.single() is WebInterstitialAd.WebInterstitialDialogFragment)
    }

    @Test
    fun interstitialWithoutFillClosesAtOnce() {
        val settings = Settings.Ads.AdSettings().apply {
            type = "preresult"; provider = "webview"; url = "https://ads.example/nofill/preresult"
        }
        val ad = WebInterstitialAd(context, settings, "result", 1)
        val screen = Robolectric.buildActivity(Screen::class.java).setup().get()
        val host = Fragment()
        screen.supportFragmentManager.beginTransaction().add(host, "host").commitNow()
        var closed = 0
        ad.show(host, Uri.parse("file:///result.jpg"), Uri.parse("https://results.example/r.jpg")) { closed++ }
        // With no fill the ad closes through its callback and never adds a dialog fragment.
        waitFor { closed == 1 }
        assertTrue(host.childFragmentManager.fragments.isEmpty())
    }

    @Test
    fun rectAdPageIsLoadedIntoItsWebView() {
        val ad = loadedExitAd()

        val get = adRequests().single()
        assertEquals("GET /rect", get.method + " " + get.path)
        assertTrue(get.params().isNotEmpty())
        // The ad fetches the page itself and loads it as data with the ad URL as base, so the
        // page's callback links are present in the loaded markup.
        val page = shadowOf(ad.webView as WebView).lastLoadDataWithBaseURL
        assertEquals("https://ads.example/rect", page.baseUrl)
        assertTrue(page.data.contains("callback:proceed_to_result"))
        // The manager hands back the same preloaded exit ad rather than making a new one.
        assertSame(ad, manager.getExitRectAd())
    }

    @Test
    fun placementRectAdShowsTheBannerOfItsScreensPlacement() {
        val config = server.host<ConfigHost>(ConfigHost.NAME)
        // Puts an "exit" entry at the start of the catalog's web_banners object, and the sync that
        // follows makes it part of the settings.
        config.catalog = config.catalog.replace("\"web_banners\": {", "\"web_banners\": {\"exit\": {\"url\": \"https://banners.example/placement/exit\"}, ")
        assertTrue(SyncConfigService.sync(context))
        // The banner host answers the exit placement with these values, and the ad takes "ex-1" as
        // its adId.
        server.host<BannerHost>(BannerHost.NAME).banners["exit"] = arrayOf("ex-1", "close")
        val settings = Settings.Ads.AdSettings().apply { type = "placement"; provider = "webview" }
        val ad = manager.preloadAd(settings, "exit rect ad", null, null, false, "exit", null) as WebPlacementRectAd
        waitFor { ad.webView != null }

        // The placement ad requests the banner URL configured for its "exit" placement.
        assertEquals("/placement/exit", server.received().last { it.host == BannerHost.NAME }.path)
        assertEquals("ex-1", ad.adId)
        assertTrue(shadowOf(ad.webView as WebView).lastLoadedUrl.isNotEmpty())
    }

    @Test
    fun rectAdWithoutFillLeavesTheSlotEmpty() {
        val settings = Settings.Ads.AdSettings().apply { type = "rect"; provider = "webview"; url = "https://ads.example/nofill/rect" }
        val ad = WebViewRectAd(context, settings, "exit", 1)
        ad.init()
        waitFor { adRequests().isNotEmpty() }
        // A no-fill sets no field to wait on, so a short pause lets the response arrive before the
        // looper is idled.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ad.webView)
        assertFalse(ad.isLoaded)
    }

    @Test
    fun exitDialogShowsTheAdAndYesFinishes() {
        val ad = loadedExitAd()
        val screen = Robolectric.buildActivity(Screen::class.java).setup().get()
        AppExitAdDialogFragment().show(screen.supportFragmentManager, AppExitAdDialogFragment.TAG)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = screen.supportFragmentManager.findFragmentByTag(AppExitAdDialogFragment.TAG) as AppExitAdDialogFragment
        val root = dialog.dialog!!.window!!.decorView
        // The exit ad's own WebView is moved into the dialog's ad_parent rather than loaded again.
        assertSame(ad.webView, root.findViewById<ViewGroup>(R.id.ad_parent).getChildAt(0))

        // Yes confirms leaving, so the screen finishes.
        root.findViewById<View>(R.id.yes).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun exitDialogNoStaysAndPreloadsTheNextAd() {
        val ad = loadedExitAd()
        val screen = Robolectric.buildActivity(Screen::class.java).setup().get()
        AppExitAdDialogFragment().show(screen.supportFragmentManager, AppExitAdDialogFragment.TAG)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = screen.supportFragmentManager.findFragmentByTag(AppExitAdDialogFragment.TAG) as AppExitAdDialogFragment
        dialog.dialog!!.window!!.decorView.findViewById<View>(R.id.no).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(screen.isFinishing)
        assertNull(screen.supportFragmentManager.findFragmentByTag(AppExitAdDialogFragment.TAG))
        // No dismisses the dialog and makes the manager preload a new exit ad in place of the one
        // shown.
        val next = manager.exitAd
        assertTrue(next is WebViewRectAd && next !== ad)
        // The second request to the ads host is the new ad's page fetch.
        waitFor { adRequests().size == 2 }
    }

    @Test
    fun noAdsWhileASubscriptionIsOwned() {
        // With the subscription owned, every preload leaves its slot empty and no ad request is
        // built.
        BillingClient.ownForTest("ads_test_subs", BillingClient.SkuType.SUBS)
        manager.preloadResultAd()
        manager.preloadExitAd()
        manager.preload("interstitial")
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(manager.resultAds.isEmpty())
        assertNull(manager.exitAd)
        assertNull(manager.interstitial)
        assertNull(AdHelper.createAdRequest(context))
    }
}
