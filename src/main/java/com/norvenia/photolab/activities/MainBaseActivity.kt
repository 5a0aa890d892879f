/*
 * Base for the main screens, tying the toolbar menu, a full-screen search overlay and the feed
 * type from the launch intent to the tab that a subclass reports through getCurrentTab. onCreate
 * reads the feed type, finds the search container, shows it again when a search fragment was
 * restored, and installs the menu and the click listener. Toolbar clicks go first to any listener
 * set from outside, then to the share, logout, search and buy handling here. updateMenuState shows
 * or hides menu items and the profile header by tab type, and logout calls it again. showSearch
 * opens or closes the search overlay, animated or not, and swaps its fragment.
 */
package com.norvenia.photolab.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.informe.halloween.R
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.client.Profile
import com.norvenia.photolab.client.RestClient
import com.norvenia.photolab.client.UserToken
import com.norvenia.photolab.fragments.CompositionFragment
import com.norvenia.photolab.fragments.FeedFragment
import com.norvenia.photolab.fragments.FxSearchFragment
import com.norvenia.photolab.fragments.ProfileHeaderFragment
import com.norvenia.photolab.fragments.SearchFragment
import com.norvenia.photolab.fragments.ShareBottomSheetDialogFragment
import com.norvenia.photolab.fragments.TagSearchFragment
import com.norvenia.photolab.models.Tab
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.stickers.utils.UtilsCommon
import com.norvenia.stickers.utils.toast.ToastType
import unnamed.ToolbarMenuController

abstract class MainBaseActivity : ToolbarActivity(), Toolbar.OnMenuItemClickListener {

    /**
     * A listener set here sees every toolbar click first, and returning true from it skips the
     * handling in onMenuItemClick.
     */
    override fun setMenuItemClickListener(listener: Toolbar.OnMenuItemClickListener?) {
        menuItemClickListener = listener
    }

    override fun setOnBackPressedListener(listener: BaseActivity.OnBackPressedListener?) {
        onBackPressedListener = listener
    }

    /**
     * Assigned in onCreate; showSearch and updateMenuState must not run before then, or the
     * lateinit read throws.
     */
    protected lateinit var searchContainer: View
        private set

    /** The community page that the intent names (EXTRA_FEED_TYPE): the community tab opens on it. */
    protected var feedType: FeedFragment.FeedType? = null
        /**
         * Only non-null values are copied to CompositionFragment.selectedFeedType, so an intent
         * without the extra leaves the last selection there.
         */
        private set(value) {
            field = value
            if (value != null) CompositionFragment.selectedFeedType = value
        }

    private var menuItemClickListener: Toolbar.OnMenuItemClickListener? = null

    /**
     * Does nothing for a dead activity. Opening is refused with a toast when offline, while
     * closing is allowed offline.
     */
    fun showSearch(show: Boolean, animate: Boolean) {
        if (UtilsCommon.isDead(this)) {
            return
        }
        
        if (show && !UtilsCommon.isOnline(this)) {
            Utils.showToast(this, R.string.no_connection, ToastType.MESSAGE)
            return
        }

        if (animate) {
            // With animation on, hiding a container that is not visible skips the animation but
            // still removes the search fragment below.
            if (show || searchContainer.visibility == View.VISIBLE) {
                try {
                    val dm = resources.displayMetrics
                    // The radius is the screen diagonal, so the circle covers the whole screen
                    // from any center; a 1080 by 1920 screen gives about 2202 px.
                    val finalRadius = Math.hypot(dm.widthPixels.toDouble(), dm.heightPixels.toDouble()).toInt()
                    val menu = getToolbarMenu()
                    val withMenu = menu != null && menu.findItem(R.id.buy)?.isVisible == true
                    // Reveal from the search menu item position in the toolbar
                    val padding = ((if (withMenu) 1 else 0) + .5f) * UtilsCommon.dpToPx(50)
                    val cx = (dm.widthPixels - padding.toInt())
                    val cy = resources.getDimensionPixelOffset(R.dimen.toolbar_height) shr 1

                    val anim = if (show) {
                        // The container must be visible before growing the circle. When hiding, it
                        // stays visible until onAnimationEnd sets GONE, so the shrinking circle
                        // can be seen.
                        searchContainer.visibility = View.VISIBLE
                        android.view.ViewAnimationUtils.createCircularReveal(searchContainer, cx, cy, 0f, finalRadius.toFloat())
                    } else {
                        android.view.ViewAnimationUtils.createCircularReveal(searchContainer, cx, cy, finalRadius.toFloat(), 0f)
                    }
                    anim.duration = 400
                    anim.addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            if (!show && !UtilsCommon.isDead(this@MainBaseActivity)) {
                                searchContainer.visibility = View.GONE
                            }
                        }
                    })
                    anim.start()
                } catch (error: Throwable) {
                    error.printStackTrace()
                    AnalyticsUtils.logException(error, this)
                    searchContainer.visibility = if (show) View.VISIBLE else View.GONE
                }
            }
        } else {
            searchContainer.visibility = if (show) View.VISIBLE else View.GONE
        }

        val fm = supportFragmentManager

        if (show) {
            // Tag search is chosen when the current tab's type is 9 or when there is no current
            // tab; any other tab gets FX search.
            val tagSearch = getCurrentTab()?.let { it.type == 9 } ?: true

            if (tagSearch) {
                val builder = EventParams.newBuilder()
                builder.putString("screenName", AnalyticsUtils.getScreenName(this))
                AnalyticsWrapper.getAnalyticManager(this).sendEvent("search_tapped", builder.build(), false)
            } else {
                AnalyticsWrapper.getAnalyticManager(this).sendEvent("categories_search_start", EventParams.newBuilder().build(), false)
            }

            fm.beginTransaction()
                    .add(R.id.search_container,
                            (if (tagSearch) TagSearchFragment() else FxSearchFragment()).apply { arguments = Bundle() },
                            SearchFragment.TAG)
                    .commit()
        } else {
            // Closing removes whatever fragment sits in the search container, not only a
            // SearchFragment.
            val search = fm.findFragmentById(R.id.search_container)
            if (search != null) {
                fm.beginTransaction()
                        .remove(search)
                        .commit()
            }
        }
    }

    /**
     * Returns without changes when there is no current tab. All flags start false, so tab types
     * other than 11, 6 and 9 hide the share, logout and search items and the profile header.
     */
    fun updateMenuState() {
        val tab = getCurrentTab() ?: return

        var showShareOption = false
        var showLogoutOption = false
        var showProfileHeader = false
        var isTagSearch = false
        var isFxSearch = false

        when (tab.type) {
            11 -> {
                val hasUser = UserToken.hasToken(this)
                // Share needs both a user token and the comments setting; logout needs only the
                // token.
                showShareOption = hasUser && Settings.isAllowComments(this)
                showLogoutOption = hasUser
                showProfileHeader = hasUser && canShowProfileHeader()
            }
            6 -> {
                isFxSearch = Settings.hasFxSearchFilter(this)
            }
            9 -> {
                isTagSearch = Settings.isShowTagsInFeeds(this)
            }
        }

        val fm = supportFragmentManager
        val profileHeader = fm.findFragmentById(R.id.app_bar_extra_container)

        // A transaction runs only when the container disagrees with the wanted state: the header
        // is wanted but absent or of another type, or it is unwanted but something is present.
        if ((showProfileHeader && profileHeader !is ProfileHeaderFragment)
                || (!showProfileHeader && profileHeader != null)) {

            val transaction = fm.beginTransaction()
            if (showProfileHeader) {
                transaction.add(R.id.app_bar_extra_container,
                        ProfileHeaderFragment().apply { arguments = Bundle() },
                        ProfileHeaderFragment.TAG)
            } else {
                // profileHeader is non-null here because this branch is reached only through the
                // second condition, which requires it.
                transaction.remove(profileHeader!!)
            }
            transaction.commit()
        }

        // Skipped when the menu is missing or empty. The buy item is hidden for every tab.
        getToolbarMenu()?.takeIf { it.size() > 0 }?.also { menu ->
            menu.findItem(R.id.buy)?.isVisible = false
            menu.findItem(R.id.menu_share)?.isVisible = showShareOption
            menu.findItem(R.id.log_out)?.isVisible = showLogoutOption

            menu.findItem(R.id.search)?.also { searchMenu ->
                searchMenu.isVisible = isTagSearch || isFxSearch
                if (isTagSearch || isFxSearch) {
                    // The FX title wins if both flags were set, though each tab type sets at most
                    // one of them.
                    searchMenu.setTitle(if (isFxSearch) R.string.search_fx else R.string.search_tags)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        feedType = intent?.takeIf { it.hasExtra(EXTRA_FEED_TYPE) }?.let {
            FeedFragment.FeedType.create(it.getIntExtra(EXTRA_FEED_TYPE, CompositionFragment.DEFAULT_FEED_TYPE.ordinal))
        }
        searchContainer = findViewById(R.id.search_container)
        // After recreation, a SearchFragment restored into the container is shown again, since its
        // visibility is otherwise set only in showSearch.
        if (savedInstanceState != null) {
            if (supportFragmentManager.findFragmentById(R.id.search_container) is SearchFragment) {
                searchContainer.visibility = View.VISIBLE
            }
        }

        menuController = ToolbarMenuController(this)
        inflateToolbarMenu(R.menu.main_with_profile)
        toolbar?.setOnMenuItemClickListener(this)
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        if (UtilsCommon.isDead(this)) {
            return false
        }
        // Returns true once an outside listener has handled the click, so the cases below are
        // skipped.
        if (menuItemClickListener?.onMenuItemClick(item) == true) {
            return true
        }
        when (item.itemId) {
            R.id.menu_share -> {
                val shareUrl = Profile.getShareUrl(applicationContext)
                // An empty share URL leaves the click unhandled, and it is reported as false.
                if (TextUtils.isEmpty(shareUrl))
                    return false
                ShareBottomSheetDialogFragment.show(supportFragmentManager, shareUrl)
            }
            R.id.log_out -> {
                RestClient.logout(applicationContext)
                // The menu and the profile header are recomputed right after logout to match the
                // new token state.
                updateMenuState()
            }
            R.id.search -> showSearch(true, true)
            R.id.buy -> buyPro("navbarbut")
            else -> return false
        }
        return true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent without the extra sets feedType to null here, while the setter keeps
        // CompositionFragment's previous value.
        this.feedType = intent.takeIf { it.hasExtra(EXTRA_FEED_TYPE) }?.let {
            FeedFragment.FeedType.create(it.getIntExtra(EXTRA_FEED_TYPE, CompositionFragment.DEFAULT_FEED_TYPE.ordinal))
        }
    }

    abstract fun getCurrentTab(): Tab?

    companion object {
        const val EXTRA_FEED_TYPE = "feed_type"

        // Stores the enum ordinal, which FeedType.create turns back on the receiving side; a null
        // feedType adds no extra, so the receiver leaves feedType null.
        fun putFeedType(intent: Intent, feedType: FeedFragment.FeedType?) {
            feedType?.ordinal?.let {
                intent.putExtra(EXTRA_FEED_TYPE, it)
            }
        }
    }
}
