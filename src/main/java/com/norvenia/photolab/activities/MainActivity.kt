package com.norvenia.photolab.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.informe.halloween.R
import com.norvenia.photolab.adapters.ConfiguredTabPageAdapter
import com.norvenia.photolab.ads.AdPreloadManager
import com.norvenia.photolab.ads.appexit.AppExitAdDialogFragment
import com.norvenia.photolab.client.CompositionAPI
import com.norvenia.photolab.fragments.FeedFragment
import com.norvenia.photolab.db.DbHelper
import com.norvenia.photolab.events.ConfigSettingsChangedEvent
import com.norvenia.photolab.fragments.ChinaPrivacyPolicyDialogFragment
import com.norvenia.photolab.fragments.EasterEggDialogFragment
import com.norvenia.photolab.fragments.InstagramMigrateDialogFragment
import com.norvenia.photolab.fragments.MainTabsFragment
import com.norvenia.photolab.models.Banner
import com.norvenia.photolab.models.Tab
import com.norvenia.photolab.models.config.ShowOnLaunchReason
import com.norvenia.photolab.services.WebBannerPreloaderService
import com.norvenia.photolab.sync.SyncConfigService
import com.norvenia.photolab.utils.AdHelper
import com.norvenia.photolab.utils.EventBusUtils
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.PrefsPreloader
import com.norvenia.photolab.utils.ShowOnLaunchReasonCallback
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.MainActivityBackPressListener

/**
 * The main screen (the launcher): the tabs of the synced config in a pager with a bottom bar, the
 * search over them and the toolbar menu of MainBaseActivity; a long press on the toolbar opens
 * the debug settings dialog. Each start fetches the config and preloads the config's placements; the
 * tabs follow it once it is stored, and a cold start may open the on_launch banner.
 */
class MainActivity : MainBaseActivity() {

    /** Whether the main screen's web banner has stopped (views are flushed on pause only then). */
    @JvmField
    var mWebBannerStopped: Boolean = false

    /** Gets back presses before the exit ad and the exit toast; by default it closes an open search. */
    var backPressedDelegate: BaseActivity.OnBackPressedListener? = BaseActivity.OnBackPressedListener {
        val open = searchContainer.visibility == View.VISIBLE
        if (open) openSearch(false, true)
        open
    }

    /** The "press again to exit" toast while it shows. */
    var exitToast: Toast? = null
    val exitToastReset = Runnable { exitToast = null }

    private val backPressListener = MainActivityBackPressListener(this)
    private lateinit var pager: ViewPager
    private lateinit var tabAdapter: ConfiguredTabPageAdapter
    private var selectedPage: MainTabsFragment.OnPageSelectedListener? = null

    override fun getContentLayoutId(): Int = R.layout.main_content

    override fun setupToolbarIcon() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PrefsPreloader.preload(this)
        if (coldStartActivityHash == 0) coldStartActivityHash = System.identityHashCode(this)
        setToolbarTitle(R.string.app_name)
        toolbar?.setOnLongClickListener {
            EasterEggDialogFragment().show(supportFragmentManager, EasterEggDialogFragment.TAG)
            true
        }
        pager = findViewById(R.id.pager)
        tabAdapter = ConfiguredTabPageAdapter(this, supportFragmentManager)
        pager.adapter = tabAdapter
        findViewById<TabLayout>(R.id.bottom_bar).setupWithViewPager(pager)
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = onTabSelected()
        })
        EventBusUtils.register(this)
        loadTabs()
        if (savedInstanceState == null) {
            val app = applicationContext
            KtUtils.runAsync {
                SyncConfigService.sync(app)
                // the exit ad of the config now stored (a first start's config names none)
                runOnUiThread { AppExitAdDialogFragment.preloadAd(this@MainActivity) }
                WebBannerPreloaderService.preloadAll(app)
                // a cold start shows the on_launch banner when the config says so and its page is at hand
                ShowOnLaunchReasonCallback.canOnLaunchStartAsync(this, true, object : ShowOnLaunchReasonCallback {
                    override fun onResult(reason: ShowOnLaunchReason) {
                        if (reason != ShowOnLaunchReason.NO) WebBannerActivity.startOnLaunch(this@MainActivity, REQUEST_ON_LAUNCH_BANNER, reason)
                    }
                })
            }
            (AdHelper.getAdManager(this) as AdPreloadManager).preloadExitAd()
            // A user in China (the debug override, else the config's geoip country, else the locale's)
            // sees the privacy policy until its page reports it ready.
            if ("CN".equals(AnalyticsDeviceInfo.getBestCountry(this), true) && getSharedPreferences("firstrun", MODE_PRIVATE).getBoolean("china_privacy_policy", true)) {
                ChinaPrivacyPolicyDialogFragment().apply { arguments = bundleOf(Banner.EXTRA to Banner("china_privacy_policy", this@MainActivity)) }
                    .show(supportFragmentManager, ChinaPrivacyPolicyDialogFragment.TAG)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // An Instagram user is asked to move to Facebook (at most hourly).
        InstagramMigrateDialogFragment.showIfNeeded(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        selectTab(intent)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConfigChanged(event: ConfigSettingsChangedEvent) {
        loadTabs()
    }

    private fun loadTabs() {
        val db = DbHelper.getInstance(this)
        KtUtils.runLoader("main_tabs", this, { db.getTabs() }) { tabs ->
            tabAdapter.tabs = tabs
            tabAdapter.positions.clear()
            tabs.forEachIndexed { i, tab -> tabAdapter.positions.put(tab.longId, i) }
            tabAdapter.notifyDataSetChanged()
            selectTab(intent)
            pager.post { onTabSelected() }
        }
    }

    /** The tab that the intent names (EXTRA_TAB_ID), when the config has it. */
    private fun selectTab(intent: Intent?) {
        val id = intent?.getIntExtra(EXTRA_TAB_ID, -1) ?: -1
        val position = tabAdapter.tabs?.indexOfFirst { it.id == id } ?: -1
        if (position >= 0) pager.currentItem = position
    }

    private fun onTabSelected() {
        if (isFinishing) return
        val tab = getCurrentTab()
        val page = tab?.let { t -> tabAdapter.itemIds.entries.firstOrNull { it.value == t.longId }?.key }
                as? MainTabsFragment.OnPageSelectedListener
        if (page !== selectedPage) {
            selectedPage?.onPageUnselected()
            selectedPage = page
            page?.onPageSelected()
        }
        AnalyticsDeviceInfo.saveLastTab(this, tab?.legacyId)
        updateMenuState()
    }

    override fun getCurrentTab(): Tab? = tabAdapter.getTab(pager.currentItem)

    override fun handleBackPress(): Boolean = backPressListener.onBackPressed(true)

    /** Shows or hides the search over the tabs (hashtags or effects, by the current tab). */
    fun openSearch(show: Boolean, animate: Boolean) = showSearch(show, animate)

    /** Hides the bottom bar while the keyboard is open. */
    fun setNavigationVisible(visible: Boolean) {
        findViewById<View>(R.id.bottom_bar).visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** The profile of a user, from a feed. */
    fun openProfile(user: CompositionAPI.User, view: View?) {
        UserProfileActivity.start(this, this, user, FeedFragment.FeedType.USER)
    }

    companion object {
        const val EXTRA_TAB_ID = "tab_id"
        const val REQUEST_ON_LAUNCH_BANNER = 6061

        /** The identity hash of the first main screen of the process (0 before it, -1 once used). */
        @JvmStatic
        var coldStartActivityHash = 0

        @JvmStatic
        fun createIntent(context: Context): Intent = Intent(context, MainActivity::class.java)

        @JvmStatic
        fun buildIntent(context: Context): Intent = createIntent(context)

        /** The main screen on the tab with the id. */
        @JvmStatic
        fun buildIntent(context: Context, tabId: Int, extras: Bundle?): Intent =
            createIntent(context).putExtra(EXTRA_TAB_ID, tabId).apply { extras?.let { putExtras(it) } }
    }
}
