/*
 * Checks FeedFragment and the pages around it against the local host. It covers paging by last doc
 * id, pull to refresh, hidden blocked users, likes applied from a sticky event, the reposts list,
 * the high-load banner on failure, opening a tapped post, and the per-page feeds of
 * CompositionFragment. showFeed hosts a CompositionFragment in a bare activity and returns its
 * child feed. launchOnTab starts MainActivity from its launcher intent on one tab and records its
 * controller so that stop tears it down after the test. Each test syncs the config and clears
 * selectedFeedType first, so the chosen page does not carry over from another test.
 */
package com.norvenia.photolab.community

import android.os.Looper
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.informe.halloween.R
import androidx.fragment.app.Fragment
import com.norvenia.photolab.activities.CompositionRepostsActivity
import com.norvenia.photolab.activities.MainActivity
import com.norvenia.photolab.activities.MainBaseActivity
import com.norvenia.photolab.activities.ToolbarActivity
import com.norvenia.photolab.adapters.groups.TypedContentAdapter
import com.norvenia.photolab.db.BlockedUserSource
import com.norvenia.photolab.fragments.CompositionFragment
import com.norvenia.photolab.fragments.FeedFragment
import com.norvenia.photolab.fragments.HighLoadWebBannerFragment
import com.norvenia.photolab.events.MixLikeEvent
import com.norvenia.photolab.models.CompositionModel
import com.norvenia.photolab.models.DocModel
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.sync.SyncConfigService
import com.norvenia.photolab.utils.AdHelper
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class FeedTest {
    @get:Rule
    val social = Social()

    class Host : ToolbarActivity()

    @Before
    fun catalog() {
        assertTrue(SyncConfigService.sync(social.context))
        // selectedFeedType is kept on the class, not on an instance, so an earlier test's choice
        // would otherwise decide which page shows.
        CompositionFragment.selectedFeedType = null
    }

    private fun showFeed(): FeedFragment {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        val community = CompositionFragment()
        host.supportFragmentManager.beginTransaction().replace(R.id.content_frame, community).commitNow()
        // The feed is a child of CompositionFragment, placed in feed_container.
        return community.childFragmentManager.findFragmentById(R.id.feed_container) as FeedFragment
    }

    private val started = mutableListOf<ActivityController<MainActivity>>()

    /**
     * Pausing, stopping and destroying each MainActivity started by launchOnTab ends it before the
     * next test.
     */
    @After
    fun stop() = started.forEach { it.pause().stop().destroy() }

    /** The app from its launcher, with the extras, on the page of the tab with the id. */
    private inline fun <reified T : Fragment> launchOnTab(tabId: Int, vararg extras: Pair<String, Int>): Pair<MainActivity, T> {
        // Clears the cached ad manager so MainActivity builds its own from the synced config.
        AdHelper.adManager = null
        val intent = social.context.packageManager.getLaunchIntentForPackage(social.context.packageName)!!
            .putExtra(MainActivity.EXTRA_TAB_ID, tabId).apply { extras.forEach { putExtra(it.first, it.second) } }
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { started += it }.get()
        // The tag has the form FragmentPagerAdapter gives its pages, from the pager's view id and
        // the item id, here the tab id.
        waitFor("the tab's page") { main.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.pager}:$tabId") is T }
        return main to main.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.pager}:$tabId") as T
    }

    /**
     * The ids of the docs in adapter order; the cast fails on any row that is not a DocModel.
     */
    private fun FeedFragment.ids() = (0 until contentAdapter.itemCount).map { (contentAdapter.getItem(it) as DocModel).doc.id }

    @Test
    fun serverFeedPagesByLastDocRefreshesAndHidesBlockedUsers() {
        // User 66 is blocked before anything is posted, so the post it makes below must never
        // show.
        runBlocking { BlockedUserSource.getInstance(social.context).putAsync(listOf(66)) }
        // Twelve posts with ids 1 to 12; the sixth is by the blocked user.
        for (i in 1..12) social.host.post(if (i == 6) 66 else 10 + i, 100, null, "https://r.example/$i.jpg", null)

        val feed = showFeed()
        // The first page covers ids 12 down to 3, ten docs, of which nine show once doc 6 is
        // hidden.
        waitFor("the first page") { feed.contentAdapter?.itemCount == 9 }
        // scrolled to the end: the next page follows the first page's last doc (3)
        feed.recyclerView.scrollBy(0, 10_000)
        // The second page adds ids 2 and 1, making eleven.
        waitFor("both pages") { feed.contentAdapter.itemCount == 11 }

        assertEquals((12L downTo 1L).filter { it != 6L }, feed.ids())
        assertEquals(FeedFragment.FeedType.BEST, (feed.parentFragment as CompositionFragment).currentPage)
        val feeds = social.server.received().filter { it.path.startsWith("/api/v1/feed/") }.map { it.path + "?" + it.params()["offset_id"] }
        // The first request goes to the default feed with no offset_id, and the next goes to best
        // after doc 3, the first page's last.
        assertEquals(listOf("/api/v1/feed/default?null", "/api/v1/feed/best?3"), feeds.take(2))

        // pull to refresh brings the new post to the top
        social.host.post(20, 101, null, "https://r.example/13.jpg", null)
        val refresh = feed.requireView().findViewById<SwipeRefreshLayout>(android.R.id.widget_frame)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The new post has id 13 and must come first.
        waitFor("the new post") { feed.ids().firstOrNull() == 13L }
    }

    @Test
    fun aLikeMadeOnTheDocShowsInTheFeed() {
        val doc = social.host.post(11, 100, null, "https://r.example/1.jpg", null)
        val feed = showFeed()
        waitFor("the feed") { feed.contentAdapter?.itemCount == 1 }

        // A sticky event marks the doc as liked with one like; the feed applies it and removes it,
        // as the last assert checks.
        EventBus.getDefault().postSticky(MixLikeEvent(doc.id, true, 1))
        shadowOf(Looper.getMainLooper()).idle()

        val shown = (feed.contentAdapter.getItem(0) as DocModel).doc
        assertEquals(true to 1, shown.meLiked to shown.likes)
        assertNull(EventBus.getDefault().getStickyEvent(MixLikeEvent::class.java))
    }

    @Test
    fun repostsUnderTheOriginalAuthor() {
        val original = social.host.post(3, 100, null, "https://r.example/1.jpg", null)
        // Two reposts, ids 2 and 3, with the original as parent.
        for (i in 2..3) social.host.post(10 + i, 100, original.id, "https://r.example/$i.jpg", null)
        val model = CompositionModel(social.context, social.apiDoc(original.id), "test")
        assertEquals(2, model.amountChildren)

        val reposts = Robolectric.buildActivity(CompositionRepostsActivity::class.java,
            CompositionRepostsActivity.newIntent(social.context, model)).setup().get()
        val feed = reposts.supportFragmentManager.findFragmentById(R.id.content_frame) as FeedFragment
        waitFor("the reposts") { feed.contentAdapter?.itemCount == 2 }
        // The reposts are newest first, under a header showing the original's author.
        assertEquals(listOf(3L, 2L), feed.ids())
        assertEquals("user3", feed.repostHeaderAdapter.user.username)
    }

    @Test
    fun highLoadBannerWhenTheFirstPageFails() {
        // The host answers every request with 503, so the first page fails.
        social.host.failWith = 503
        val feed = showFeed()
        waitFor("the high-load banner") { feed.highLoadContainer.visibility == View.VISIBLE }

        assertTrue(feed.childFragmentManager.findFragmentById(R.id.highLoadContainer) is HighLoadWebBannerFragment)
        assertEquals(0, feed.contentAdapter.itemCount)
    }

    @Test
    fun aTappedPostOpensItsScreen() {
        val doc = social.host.post(11, 100, null, "https://r.example/1.jpg", null)
        val (main, feed) = launchOnTab<FeedFragment>(2)
        waitFor("the post") { feed.contentAdapter?.itemCount == 1 }
        // Measuring and laying out by hand makes the RecyclerView create its row views under
        // Robolectric.
        feed.recyclerView.measure(0, 0)
        feed.recyclerView.layout(0, 0, 1080, 1920)

        (0 until feed.recyclerView.childCount).map { feed.recyclerView.getChildAt(it) }
            .single { feed.recyclerView.getChildViewHolder(it) is TypedContentAdapter.FxDocItemHolder }.performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(doc.id, (opened.getParcelableExtra<TemplateModel>(TemplateModel.EXTRA) as CompositionModel).id)
    }

    @Test
    fun thePagesTabOpensOnThePageTheIntentNamesAndEachPageShowsItsFeed() {
        val liked = social.host.post(11, 100, null, "https://r.example/1.jpg", null)
        for (i in 2..3) social.host.post(10 + i, 100, null, "https://r.example/$i.jpg", null)
        social.host.likes(liked.id).add(5)
        // Tab 8 holds CompositionFragment, and the extra names TRENDING by its ordinal as the page
        // to open on.
        val (_, pages) = launchOnTab<CompositionFragment>(8, MainBaseActivity.EXTRA_FEED_TYPE to FeedFragment.FeedType.TRENDING.ordinal)
        fun shown() = (pages.childFragmentManager.findFragmentById(R.id.feed_container) as FeedFragment).let { it.contentAdapter?.run { it.ids() } }
        // Only post 1 has a like, and it alone shows on the trending page.
        waitFor("trending") { shown() == listOf(1L) }

        // Page 1 lists the posts newest first, and page 0 lists the liked post first and then the
        // rest newest first.
        for ((tab, ids) in listOf(1 to listOf(3L, 2L, 1L), 0 to listOf(1L, 3L, 2L))) {
            pages.tabs.getTabAt(tab)!!.select()
            waitFor("page $tab") { shown() == ids }
        }
    }
}
