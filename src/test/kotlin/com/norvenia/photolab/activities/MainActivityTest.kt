/*
 * Robolectric tests of the launcher's MainActivity against the Social rule's local server. start()
 * clears AdHelper's manager and syncs the config, so every test begins with a stored config.
 * launch() then starts the manifest's launcher activity and waits for one more config request than
 * before. Before launching, tests edit the ConfigHost catalog, its failure status or the stored
 * Settings. They then check tabs, pages, search, the exit toast and ad dialog, the profile menu
 * and effect previews. Every controller is kept in started, and stop() destroys them all, flushes
 * analytics with a marker event and clears the billing records.
 */
package com.norvenia.photolab.activities

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.google.android.material.tabs.TabLayout
import com.informe.halloween.R
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.PhotoLab
import com.norvenia.photolab.ads.AdPreloadManager
import com.norvenia.photolab.ads.appexit.AppExitAdDialogFragment
import com.norvenia.photolab.ads.rect.WebViewRectAd
import com.norvenia.photolab.client.Profile
import com.norvenia.photolab.client.UserToken
import com.norvenia.photolab.community.Social
import com.norvenia.photolab.community.waitFor
import com.norvenia.photolab.fragments.ContentListFragment
import com.norvenia.photolab.fragments.FeedFragment
import com.norvenia.photolab.fragments.FxSearchFragment
import com.norvenia.photolab.fragments.HackathonTabFragment
import com.norvenia.photolab.fragments.ProfileHeaderFragment
import com.norvenia.photolab.fragments.ProfilePagesFragment
import com.norvenia.photolab.fragments.ShareBottomSheetDialogFragment
import com.norvenia.photolab.fragments.TagSearchFragment
import com.norvenia.photolab.fragments.WebTabFragment
import com.norvenia.photolab.activities.portrait.WebBannerActivityPortrait
import com.norvenia.photolab.models.Banner
import com.norvenia.photolab.models.CategoryModel
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.sync.SyncConfigService
import com.norvenia.photolab.utils.AdHelper
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import localserver.AnalyticsLogHost
import localserver.ConfigHost
import localserver.LocalServer
import java.io.File
import java.time.Duration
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val social = Social()
    /**
     * The context comes from the rule, the same one it uses for its server and sign-in.
     */
    private val context get() = social.context
    /**
     * Tests change this host's catalog and failWith before launch() so the next fetch returns the
     * changed config.
     */
    private val config get() = social.server.host<ConfigHost>(ConfigHost.NAME)
    /**
     * Counts every request the config host has received so far. launch() compares the count before
     * and after starting.
     */
    private fun configFetches() = social.server.received().count { it.host == ConfigHost.NAME }

    @Before
    fun start() {
        AdHelper.adManager = null
        assertTrue(SyncConfigService.sync(context))
    }

    /**
     * Holds every activity controller a test builds, so stop() can tear them down.
     */
    private val started = mutableListOf<ActivityController<out Activity>>()

    @After
    fun stop() {
        // a destroyed screen leaves the event bus, so no later test's events reach it
        started.forEach { runCatching { it.pause().stop().destroy() } }
        // sends what the screen logged, so that no later test's log server gets it
        AnalyticsWrapper.getAnalyticManager(context).sendEvent("main_test_end", EventParams.newBuilder().build(), true)
        // Waits until the marker reaches the log host, which shows the events sent before it have
        // been flushed.
        waitFor { social.server.host<AnalyticsLogHost>(AnalyticsLogHost.NAME).events().any { it.name == "main_test_end" } }
        BillingClient.clearForTest()
    }

    /** Starts the app as the launcher does, and waits for the config fetched at start. */
    private fun launch(): MainActivity {
        // The count is taken before the start, so the wait below sees only this launch's fetch.
        val fetches = configFetches()
        // Uses the package manager's launch intent, so the activity class comes from the manifest
        // as it would for the launcher.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<MainActivity>
        // The controller is added to started before get(), so stop() destroys it even if a later
        // wait fails.
        val activity = Robolectric.buildActivity(launcher, intent).setup().also { started += it }.get()
        waitFor("config fetch") { configFetches() > fetches }
        return activity
    }

    /**
     * Reads each bottom-bar tab's text in tab order.
     */
    private fun tabTitles(activity: MainActivity) = activity.findViewById<TabLayout>(R.id.bottom_bar)
        .let { bar -> (0 until bar.tabCount).map { bar.getTabAt(it)!!.text.toString() } }

    /**
     * Finds a pager page by the tag FragmentPagerAdapter gives its fragments: android:switcher,
     * the pager's view id, then the item id.
     */
    private fun page(activity: MainActivity, tabId: Int): Fragment? =
        activity.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.pager}:$tabId")

    /** The colours of the images that a list's cells show. */
    private fun shownColors(list: RecyclerView) = (0 until list.childCount).mapNotNull {
        (list.getChildAt(it).findViewById<ImageView>(R.id.image)?.drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0)
    }

    private fun select(activity: MainActivity, title: String) {
        activity.findViewById<TabLayout>(R.id.bottom_bar).let { bar ->
            (0 until bar.tabCount).map { bar.getTabAt(it)!! }.single { it.text == title }.select()
        }
        // Selection is applied asynchronously, so the test waits until the activity reports the
        // tab as current.
        waitFor { activity.getCurrentTab()?.getTitle(activity) == title }
    }

    @Test
    fun appStartsOnTheConfigTabsWithTheFirstTabsEffects() {
        val activity = launch()

        assertTrue(activity.application is PhotoLab)
        // The eight titles come from the synced config, in config order.
        waitFor { tabTitles(activity) == listOf("Effects", "Community", "History", "Teams", "Search", "Profile", "Popular", "News") }
        val effects = page(activity, 1) as ContentListFragment
        waitFor { effects.adapter.itemCount == 2 }
        // The Effects page lists exactly the two categories of the config, in order.
        assertEquals(listOf("classic", "sky"), effects.adapter.items.map { (it as CategoryModel).legacyId })
    }

    @Test
    fun aConfigChangeShowsAfterTheNextStart() {
        // The first start is finished before the catalog changes, so the change can only show on
        // the start that follows.
        launch().finish()
        config.catalog = config.catalog.replace("\"Community\"", "\"Feed\"")

        val activity = launch()

        waitFor { tabTitles(activity).getOrNull(1) == "Feed" }
    }

    @Test
    fun aFailedFetchAtStartKeepsTheStoredConfig() {
        // The config host answers the next fetch with this status, so launch() still sees a
        // request but gets no new config.
        config.failWith = 503

        val activity = launch()

        waitFor { tabTitles(activity).size == 8 }
        assertEquals("Community", tabTitles(activity)[1])
        // The id kept is the one stored by the sync in start().
        assertEquals("prod-1", SyncConfigService.getConfigId(context))
    }

    @Test
    fun aColdStartOpensTheOnLaunchBannerOnlyWhenTheConfigSaysSo() {
        // Reset so this launch counts as a cold start. After its check, the value becomes -1.
        MainActivity.coldStartActivityHash = 0
        val plain = launch()
        waitFor("cold start check") { MainActivity.coldStartActivityHash == -1 }
        // Adds an every_launch pro banner and puts on_launch in the preload order, right after the
        // confirm_exit key.
        config.catalog = config.catalog.replace("\"confirm_exit\": true,",
            "\"confirm_exit\": true, \"on_launch_web_pro_banner\": \"every_launch\", \"placements_preload_order\": [\"on_launch\"],")
        // Reset again so the second launch is treated as a cold start too.
        MainActivity.coldStartActivityHash = 0

        val activity = launch()

        // The banner starts asynchronously once its page is ready, so the test polls for it
        // without consuming it.
        waitFor("on_launch banner") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MainActivity.REQUEST_ON_LAUNCH_BANNER, started.requestCode)
        assertEquals(WebBannerActivityPortrait::class.java.name, started.intent.component!!.className)
        assertEquals("on_launch", started.intent.getParcelableExtra<Banner>(Banner.EXTRA)!!.placement)
        // The banner's HTML is saved under filesDir before the banner opens.
        assertTrue(File(context.filesDir, "banners/on_launch.html").readText().contains("Banner pro-1"))
        // The first launch, without these keys, started no banner.
        assertNull(shadowOf(plain).peekNextStartedActivityForResult())
    }

    @Test
    fun eachTabTypeShowsItsPage() {
        val activity = launch()
        waitFor { tabTitles(activity).size == 8 }

        // Each title is paired with the item id its page gets in the pager tag. Effects (1) is
        // already shown at start.
        for ((title, id) in listOf("Community" to 2, "History" to 3, "Teams" to 4, "Profile" to 6, "News" to 7)) {
            select(activity, title)
            waitFor { page(activity, id) != null }
        }
        assertEquals(2200000, (page(activity, 1) as ContentListFragment).contentType)
        assertEquals(FeedFragment.FeedType.TAB, (page(activity, 2) as FeedFragment).feedType)
        assertEquals(2500000, (page(activity, 3) as ContentListFragment).contentType)
        assertTrue(page(activity, 4) is HackathonTabFragment)
        assertTrue(page(activity, 6) is ProfilePagesFragment)
        assertTrue(page(activity, 7) is WebTabFragment)
    }

    @Test
    fun searchIconOpensEffectOrHashtagSearch() {
        // With show_tags_in_feeds, the search icon also appears on the Community tab and opens the
        // hashtag search there.
        config.catalog = config.catalog.replace("\"confirm_exit\": true,", "\"confirm_exit\": true, \"show_tags_in_feeds\": true,")
        val activity = launch()
        waitFor { tabTitles(activity).size == 8 }
        val container = activity.findViewById<View>(R.id.search_container)

        select(activity, "Search")
        // performIdentifierAction returns true when the search item handled the action.
        assertTrue(activity.toolbar!!.menu.performIdentifierAction(R.id.search, 0))
        waitFor { activity.supportFragmentManager.findFragmentById(R.id.search_container) is FxSearchFragment }
        assertEquals(View.VISIBLE, container.visibility)
        // With search open, back closes the search container instead of leading to exit.
        activity.onBackPressed()
        waitFor { activity.supportFragmentManager.findFragmentById(R.id.search_container) == null }
        assertFalse(activity.isFinishing)

        select(activity, "Community")
        // The search icon stays visible on the Community tab because of the flag added above.
        assertTrue(activity.toolbar!!.menu.findItem(R.id.search).isVisible)
        activity.toolbar!!.menu.performIdentifierAction(R.id.search, 0)
        waitFor { activity.supportFragmentManager.findFragmentById(R.id.search_container) is TagSearchFragment }
    }

    /** The exit ad once its page has loaded. */
    private fun loadedExitAd(): WebViewRectAd {
        val manager = AdHelper.getAdManager(context) as AdPreloadManager
        waitFor { (manager.exitAd as? WebViewRectAd)?.webView != null }
        val ad = manager.exitAd as WebViewRectAd
        ad.webViewClient.onPageFinished(ad.webView, ad.adSettings.url)
        return ad
    }

    private fun exitDialog(activity: MainActivity) =
        (activity.supportFragmentManager.findFragmentByTag(AppExitAdDialogFragment.TAG) as AppExitAdDialogFragment?)?.dialog

    @Test
    fun backShowsTheExitToastWhichResetsToTheExitAdThenASecondBackFinishes() {
        val activity = launch()

        activity.onBackPressed()

        // The first back only shows a toast and leaves the activity open.
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // the system puts a shown toast's view on a window; Robolectric's toast does not
        activity.windowManager.addView(ShadowToast.getLatestToast().view, WindowManager.LayoutParams())
        val ad = loadedExitAd()
        // Advances the main-thread clock by 1500 ms before the second back. That back then opens
        // the exit ad dialog instead of finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        activity.onBackPressed()
        waitFor { exitDialog(activity) != null }
        // The dialog shows the same WebView that was loaded for the exit ad.
        assertSame(ad.webView, exitDialog(activity)!!.findViewById<ViewGroup>(R.id.ad_parent).getChildAt(0))
        // The second back showed no new toast.
        assertEquals(1, ShadowToast.shownToastCount())

        // No closes the dialog and keeps the app open.
        exitDialog(activity)!!.findViewById<View>(R.id.no).performClick()
        waitFor { exitDialog(activity) == null }
        activity.onBackPressed()
        // After the dialog is closed, back shows the toast again, and a further back finishes.
        assertEquals(2, ShadowToast.shownToastCount())
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun onAFirstStartBackShowsTheExitAdOfTheFetchedConfigAndYesFinishes() {
        // a first start has only the config shipped with the app, which names no exit ad
        val shipped = context.resources.openRawResource(R.raw.default_config).bufferedReader().use { it.readText() }
        // Overwrites the config stored in start() with the shipped one before launch() fetches.
        Settings.store(context, shipped, Settings.parse(shipped))
        val activity = launch()
        // The exit ad built from the freshly fetched config is loaded before back is pressed.
        val ad = loadedExitAd()

        activity.onBackPressed()

        waitFor { exitDialog(activity) != null }
        // With the ad ready, the first back opens the dialog directly and shows no toast.
        assertNull(ShadowToast.getLatestToast())
        val dialog = exitDialog(activity)!!
        assertSame(ad.webView, dialog.findViewById<ViewGroup>(R.id.ad_parent).getChildAt(0))
        assertFalse(activity.isFinishing)
        // Yes in the exit dialog finishes the activity.
        dialog.findViewById<View>(R.id.yes).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun buyStartsTheProPurchaseShareGivesTheProfileLinkAndLogoutEndsTheSession() {
        // Adds allow_comments to the catalog before launch.
        config.catalog = config.catalog.replace("\"confirm_exit\": true,", "\"confirm_exit\": true, \"allow_comments\": true,")
        // The rule signs in user 7, and the profile stores the same id, so the menu acts for user
        // 7.
        social.signIn(7)
        Profile.setUserId(context, 7)
        val activity = launch()
        waitFor { tabTitles(activity).size == 8 }
        select(activity, "Profile")
        // Selecting Profile puts the profile header above the pages. The menu items checked below
        // depend on that tab.
        waitFor { activity.supportFragmentManager.findFragmentById(R.id.app_bar_extra_container) is ProfileHeaderFragment }
        val menu = activity.toolbar!!.menu

        // other tests' flows stay in the stand-in's list
        val before = BillingClient.launchedForTest().size
        activity.onMenuItemClick(menu.findItem(R.id.buy))
        // Only the launches after the earlier count belong to this click, and there must be
        // exactly one, for the pro subscription.
        assertEquals(BaseActivity.PRO_SUBSCRIPTION, BillingClient.launchedForTest().drop(before).single().sku)

        assertTrue(menu.findItem(R.id.menu_share).isVisible)
        activity.onMenuItemClick(menu.findItem(R.id.menu_share))
        // The share sheet is created asynchronously, so the test waits until it has a view.
        waitFor { activity.supportFragmentManager.findFragmentByTag(ShareBottomSheetDialogFragment.TAG)?.view != null }
        val sheet = activity.supportFragmentManager.findFragmentByTag(ShareBottomSheetDialogFragment.TAG)!!
        // The link is built from the signed-in id 7.
        assertEquals("photolab://u/7", sheet.requireView().findViewById<TextView>(R.id.share_url).text.toString())

        assertTrue(menu.findItem(R.id.log_out).isVisible)
        activity.onMenuItemClick(menu.findItem(R.id.log_out))
        // Logging out removes the token, hides the log-out item and removes the profile header.
        assertFalse(UserToken.hasToken(activity))
        assertFalse(menu.findItem(R.id.log_out).isVisible)
        waitFor { activity.supportFragmentManager.findFragmentById(R.id.app_bar_extra_container) == null }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aCategorysEffectCellsShowTheirPreviews() {
        val activity = launch()
        val effects = page(activity, 1) as ContentListFragment
        waitFor { effects.adapter.itemCount == 2 }
        // a tap counts 5 s after the last UI action
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        // Clicks the category at position 1, which starts CategoryActivity through an intent that
        // Robolectric records.
        effects.recyclerView.findViewHolderForAdapterPosition(1)!!.itemView.performClick()

        // Builds the category screen from the recorded intent and adds it to started so stop()
        // tears it down.
        val category = Robolectric.buildActivity(CategoryActivity::class.java, shadowOf(activity).nextStartedActivity)
            .setup().also { started += it }.get()
        val cells = (category.supportFragmentManager.findFragmentByTag(ContentListFragment.TAG) as ContentListFragment).recyclerView
        // The colour the local server uses for the placeholder image at this preview URL.
        val sunset = LocalServer.placeholderColor("https://config.example/previews/sunset.jpg")
        // Previews load asynchronously, so the test polls until a cell shows that colour.
        waitFor("the effect's preview") { sunset in shownColors(cells) }
    }
}
