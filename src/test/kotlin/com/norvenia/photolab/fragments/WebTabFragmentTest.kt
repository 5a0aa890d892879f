/*
 * Tests the web tab fragment built from the config's single web tab, whose page the test host
 * serves and whose callback links drive native actions. Robolectric's WebView loads nothing, so
 * the tests do three things themselves: they read the last loaded URL from its shadow, fetch the
 * page and hand its callback: links to the fragment's web view client. They then read the
 * JavaScript the fragment evaluates back into the page. open sets the screen field that later
 * checks use for started activities and results, so it must run first in each test. The tests
 * cover the load URL and its parameters, the offline and load-failure errors, the load timeout,
 * and the results of share, photo choice, mask editing and deep links flowing back to the page.
 */
package com.norvenia.photolab.fragments

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import com.informe.halloween.R
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.activities.MainActivity
import com.norvenia.photolab.activities.ToolbarActivity
import com.norvenia.photolab.activities.WebPortraitCameraActivity
import com.norvenia.photolab.activities.deeplink.DeepLinksActivity
import com.norvenia.photolab.activities.portrait.EditMaskActivityPortrait
import com.norvenia.photolab.activities.portrait.WebBannerTestActivityPortrait
import com.norvenia.photolab.activities.portrait.WebPhotoChooserActivityPortrait
import com.norvenia.photolab.activities.portrait.WebShareActivityPortrait
import com.norvenia.photolab.community.Social
import com.norvenia.photolab.community.waitFor
import com.norvenia.photolab.db.DbHelper
import com.norvenia.photolab.models.Banner
import com.norvenia.photolab.models.Tab
import com.norvenia.photolab.sync.SyncConfigService
import com.norvenia.photolab.utils.PermissionHelper
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.photolab.utils.network.OkHttpUtils
import java.time.Duration
import localserver.AnalyticsLogHost
import localserver.WebPageHost
import okhttp3.Request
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

@RunWith(RobolectricTestRunner::class)
class WebTabFragmentTest {

    class Screen : ToolbarActivity()

    @get:Rule
    val social = Social()
    private val context get() = social.context
    /**
     * Assigned by open. The tests read started activities from it and pass results back through
     * it.
     */
    private lateinit var screen: Screen

    @Before
    fun start() {
        // The tab comes from the synced config, so each test starts with a successful sync.
        assertTrue(SyncConfigService.sync(context))
    }

    /** The config's web tab, as the main screen's tab adapter makes it. */
    private fun open(): WebTabFragment {
        // single fails unless the config holds exactly one web tab.
        val tab = DbHelper.getInstance(context).getTabs().single { it.type == Tab.TYPE_WEB }
        screen = Robolectric.buildActivity(Screen::class.java).setup().get()
        // Built through the tab model as the main screen's adapter would, then added with
        // commitNow, so its views exist when open returns.
        val fragment = tab.getTabFragment(screen) as WebTabFragment
        screen.supportFragmentManager.beginTransaction().add(R.id.content_frame, fragment).commitNow()
        return fragment
    }

    private fun loadedUrl(tab: WebTabFragment) = tab.webView?.let { shadowOf(it).lastLoadedUrl }

    /** Robolectric's WebView fetches nothing: this plays its engine, fetching the page through the setting. */
    private fun fetch(url: String): String =
        OkHttpUtils.getClient(context).newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }

    @Test
    fun webTabLoadsItsPageFromTheServerWithDeviceParamsAndRnd() {
        val tab = open()
        waitFor { loadedUrl(tab) != null }

        val url = Uri.parse(loadedUrl(tab))
        // With its query removed, the URL must equal the tab's page address.
        assertEquals("https://web.example/tab/news", url.buildUpon().clearQuery().build().toString())
        // Every non-null analytics device parameter must appear in the query with the same value;
        // null ones are not required.
        AnalyticsDeviceInfo.getInstance(context).getAnalyticsParams(context).filterValues { it != null }
            .forEach { (name, value) -> assertEquals(name, value, url.getQueryParameter(name)) }
        // rnd is four characters drawn from digits and lowercase letters, for example 0a9z.
        assertTrue(url.getQueryParameter("rnd")!!.matches(Regex("[0-9a-z]{4}")))

        val page = fetch(url.toString())
        // The last request the server received is the page fetch just made, and its query must
        // equal the loaded URL's encoded query.
        val received = social.server.received().last()
        assertEquals(WebPageHost.NAME to "/tab/news", received.host to received.path)
        assertEquals(url.encodedQuery, received.query)
        // The page offers a getCommonParams link whose func names the page function
        // onCommonParams.
        assertTrue(page.contains("href=\"callback:getCommonParams?func=onCommonParams\""))
    }

    @Test
    fun offlineShowsTheErrorViewAndRetryReloads() {
        // The current network is saved before it is nulled, so it can be restored before retry.
        val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        val network = context.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        val tab = open()

        assertEquals(View.VISIBLE, tab.errorContainer!!.visibility)
        assertEquals(context.getString(R.string.no_connection), tab.errorText!!.text.toString())
        // While offline, the web view is pointed at about:blank and the no_connection text is
        // shown.
        assertEquals("about:blank", loadedUrl(tab))

        connectivity.setActiveNetworkInfo(network)
        tab.retryButton!!.performClick()

        // Retry hides the error view at once; the page load itself is then polled for.
        assertEquals(View.GONE, tab.errorContainer!!.visibility)
        waitFor { loadedUrl(tab)?.startsWith("https://web.example/tab/news?") == true }
    }

    @Test
    fun aFailedPageIsLoadedOnceMoreThenItsErrorShows() {
        val tab = open()
        waitFor { loadedUrl(tab) != null }
        val client = tab.webViewClient!!
        // Marked as a main-frame GET for the loaded URL, so the failure concerns the page itself.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(loadedUrl(tab))
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            // A refused connection, reported with WebViewClient.ERROR_CONNECT.
            override fun getErrorCode() = WebViewClient.ERROR_CONNECT
            override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
        }

        // the first failure loads the page once more; the failed page still finishes
        client.onReceivedError(tab.webView!!, request, error)
        client.onPageFinished(tab.webView!!, loadedUrl(tab))
        assertEquals(View.GONE, tab.errorContainer!!.visibility)
        // the second failure is shown
        client.onReceivedError(tab.webView!!, request, error)
        assertEquals(View.VISIBLE, tab.errorContainer!!.visibility)
    }

    /** Opens the tab, loads its page (running its onload) and answers each of its callback links by the action's name. */
    private fun clicker(tab: WebTabFragment): (String) -> Unit {
        // Waits for the first load, fetches that URL and collects every callback: link in the
        // page.
        waitFor { loadedUrl(tab) != null }
        val page = fetch(loadedUrl(tab)!!)
        // Each match stops at the next quote and has &amp; unescaped. For example,
        // href="callback:x?a=1&amp;b=2" gives callback:x?a=1&b=2.
        val links = Regex("(callback:[^\"']+)").findAll(page).map { it.groupValues[1].replace("&amp;", "&") }.toList()
        val client = tab.webViewClient!!
        client.onPageFinished(tab.webView!!, loadedUrl(tab))
        // Each click expects exactly one link starting with callback:<action>, and expects the
        // client to return true to show it handled the link.
        val click = { action: String -> assertTrue(client.shouldOverrideUrlLoading(tab.webView!!, links.single { it.startsWith("callback:$action") })) }
        // The page's onPageFinished link is sent right after the client's own onPageFinished call,
        // before any action the test clicks.
        click("onPageFinished")
        return click
    }

    private fun lastScript(tab: WebTabFragment) = shadowOf(tab.webView).lastEvaluatedJavascript

    @Test
    fun thePagesCallbackLinksRunTheirActions() {
        val tab = open()
        val click = clicker(tab)

        click("getCommonParams")
        val script = shadowOf(tab.webView).lastEvaluatedJavascript
        // The params object is passed to the function named in the link and includes app_id 80.
        assertTrue(script, script.startsWith("onCommonParams({") && script.contains("\"app_id\":\"80\""))

        click("nativeAnalyticsEvent")
        // Sending a flushed marker and waiting for it in the log shows that the log has caught up
        // before the web event is read.
        AnalyticsWrapper.getAnalyticManager(context).sendEvent("web_test_end", EventParams.newBuilder().build(), true)
        val log = social.server.host<AnalyticsLogHost>(AnalyticsLogHost.NAME)
        waitFor { log.events().any { it.name == "web_test_end" } }
        // The page's analytics link is logged once, as web_event_news with e_value tab_click.
        assertEquals("tab_click", log.events().single { it.name == "web_event_news" }.params["e_value"])

        click("openblank")
        val view = shadowOf(screen).nextStartedActivity
        // openblank opens the about page outside the app through ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW to "https://web.example/about", view.action to view.dataString)

        click("showBannerById")
        val banner = shadowOf(screen).nextStartedActivity
        assertEquals(WebBannerTestActivityPortrait::class.java.name, banner.component!!.className)
        // showBannerById opens the test banner screen for placement Test_pro-1.
        assertEquals("Test_pro-1", banner.getParcelableExtra<Banner>(Banner.EXTRA)!!.placement)

        click("banner")
        val offer = shadowOf(screen).nextStartedActivityForResult
        assertEquals("on_launch", offer.intent.getParcelableExtra<Banner>(Banner.EXTRA)!!.placement)
        // The banner is started for a result. A cancelled result makes the tab call
        // onBannerClosed() in the page.
        shadowOf(screen).receiveResult(offer.intent, Activity.RESULT_CANCELED, null)
        waitFor { shadowOf(tab.webView).lastEvaluatedJavascript == "onBannerClosed()" }

        click("celebchallenge")
        // celebchallenge starts MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        // no interstitial has loaded: the page hears so and nothing shows
        click("showAd")
        assertEquals("onAdShown(0)", shadowOf(tab.webView).lastEvaluatedJavascript)
    }

    @Test
    fun thePageOutlivesItsLoadTimeoutAndHearsThatItsShareWasDone() {
        val tab = open()
        val click = clicker(tab)
        // Advancing the main looper by 21 s runs any load timeout. The page has already finished,
        // so the error view must stay hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        assertEquals(View.GONE, tab.errorContainer!!.visibility)

        // Storage permission is granted before the share screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionHelper.STORAGE_PERMISSION)
        click("nativeShare")
        val share = shadowOf(screen).nextStartedActivityForResult
        // The share screen is built from the started intent, and a second of looper time lets it
        // save on its own and finish.
        val shareScreen = Robolectric.buildActivity(WebShareActivityPortrait::class.java, share.intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitFor("the auto-save") { shareScreen.isFinishing }
        // The share screen's result code goes back to the tab, which tells the page onShared with
        // result 1.
        shadowOf(screen).receiveResult(share.intent, shadowOf(shareScreen).resultCode, null)
        waitFor { lastScript(tab) == "onShared({\"result\":1})" }
    }

    @Test
    fun thePagesPhotoLinkOpensTheChooserWhoseCameraPhotoReachesThePage() {
        val tab = open()
        val click = clicker(tab)
        // a tap within 5 s of the last is ignored (the clock starts near 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        click("nativePhotoSelect")
        val chooser = shadowOf(screen).nextStartedActivityForResult
        // The photo link starts the web photo chooser for a result.
        assertEquals(WebPhotoChooserActivityPortrait::class.java.name, chooser.intent.component!!.className)

        // back in the chooser opens the camera, whose shutter key takes the photo and uploads it
        val chooserScreen = Robolectric.buildActivity(WebPhotoChooserActivityPortrait::class.java, chooser.intent).setup().get()
        // Back in the chooser starts the camera for a result, recorded on the chooser's shadow.
        chooserScreen.onBackPressed()
        val camera = shadowOf(chooserScreen).nextStartedActivityForResult
        // The camera screen needs the camera feature and the camera and storage permissions before
        // it is built.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val cameraScreen = Robolectric.buildActivity(WebPortraitCameraActivity::class.java, camera.intent).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        cameraScreen.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        waitFor("the upload") { cameraScreen.isFinishing }
        // Results pass back outward: first from the camera to the chooser, then from the chooser
        // to the tab. Each result comes from the screen the previous step filled.
        shadowOf(chooserScreen).receiveResult(camera.intent, shadowOf(cameraScreen).resultCode, shadowOf(cameraScreen).resultIntent)
        shadowOf(screen).receiveResult(chooser.intent, shadowOf(chooserScreen).resultCode, shadowOf(chooserScreen).resultIntent)
        // The page receives onPhotos with the uploaded photo's processing URL.
        waitFor { lastScript(tab) == "onPhotos({\"photos\":[\"https://processing.example/files/0\"]})" }
    }

    @Test
    fun theMasksEditedInTheEditorReachThePage() {
        val tab = open()
        // editMask opens the mask editor for a result.
        clicker(tab)("editMask")
        val editor = shadowOf(screen).nextStartedActivityForResult
        val editorScreen = Robolectric.buildActivity(EditMaskActivityPortrait::class.java, editor.intent).setup().visible().get()
        // Finishing the editor at once still returns a result, and the page gets one body mask at
        // index 0.
        editorScreen.finish()
        shadowOf(screen).receiveResult(editor.intent, shadowOf(editorScreen).resultCode, shadowOf(editorScreen).resultIntent)
        waitFor { lastScript(tab) == "onMasks([{\"index\":0,\"type\":\"body\",\"mask\":\"https://stickers.example/files/Cats/2.png\"}])" }
    }

    @Test
    fun theTabsDeepLinkParamsReachItsPageOnce() {
        // The deep link for tab 7 carries promo=spring. Its activity is left to finish before the
        // tab is opened.
        val link = Robolectric.buildActivity(DeepLinksActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("photolab://tab/7?promo=spring"))).setup().get()
        waitFor { link.isFinishing }
        val tab = open()
        val click = clicker(tab)

        click("getDeeplinkParams")
        waitFor { shadowOf(tab.webView).lastEvaluatedJavascript == "onDeepLink({\"promo\":\"spring\"})" }
        // Asked twice, the page gets the params the first time and an empty object the second, so
        // they are handed over only once.
        click("getDeeplinkParams")
        waitFor { shadowOf(tab.webView).lastEvaluatedJavascript == "onDeepLink({})" }
    }
}
