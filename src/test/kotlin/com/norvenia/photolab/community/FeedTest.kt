package com.norvenia.photolab.community

import android.os.Looper
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.informe.halloween.R
import com.norvenia.photolab.activities.CompositionRepostsActivity
import com.norvenia.photolab.activities.ToolbarActivity
import com.norvenia.photolab.db.BlockedUserSource
import com.norvenia.photolab.fragments.CompositionFragment
import com.norvenia.photolab.fragments.FeedFragment
import com.norvenia.photolab.fragments.HighLoadWebBannerFragment
import com.norvenia.photolab.events.MixLikeEvent
import com.norvenia.photolab.models.CompositionModel
import com.norvenia.photolab.models.DocModel
import com.norvenia.photolab.sync.SyncConfigService
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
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

@RunWith(RobolectricTestRunner::class)
class FeedTest {
    @get:Rule
    val social = Social()

    class Host : ToolbarActivity()

    @Before
    fun catalog() {
        assertTrue(SyncConfigService.sync(social.context))
        CompositionFragment.selectedFeedType = null
    }

    private fun showFeed(): FeedFragment {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        val community = CompositionFragment()
        host.supportFragmentManager.beginTransaction().replace(R.id.content_frame, community).commitNow()
        return community.childFragmentManager.findFragmentById(R.id.feed_container) as FeedFragment
    }

    private fun FeedFragment.ids() = (0 until contentAdapter.itemCount).map { (contentAdapter.getItem(it) as DocModel).doc.id }

    @Test
    fun serverFeedPagesByLastDocRefreshesAndHidesBlockedUsers() {
        runBlocking { BlockedUserSource.getInstance(social.context).putAsync(listOf(66)) }
        for (i in 1..12) social.host.post(if (i == 6) 66 else 10 + i, 100, null, "https://r.example/$i.jpg", null)

        val feed = showFeed()
        waitFor("the first page") { feed.contentAdapter?.itemCount == 9 }
        // scrolled to the end: the next page follows the first page's last doc (3)
        feed.recyclerView.scrollBy(0, 10_000)
        waitFor("both pages") { feed.contentAdapter.itemCount == 11 }

        assertEquals((12L downTo 1L).filter { it != 6L }, feed.ids())
        assertEquals(FeedFragment.FeedType.BEST, (feed.parentFragment as CompositionFragment).currentPage)
        val feeds = social.server.received().filter { it.path.startsWith("/api/v1/feed/") }.map { it.path + "?" + it.params()["offset_id"] }
        assertEquals(listOf("/api/v1/feed/default?null", "/api/v1/feed/best?3"), feeds.take(2))

        // pull to refresh brings the new post to the top
        social.host.post(20, 101, null, "https://r.example/13.jpg", null)
        val refresh = feed.requireView().findViewById<SwipeRefreshLayout>(android.R.id.widget_frame)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor("the new post") { feed.ids().firstOrNull() == 13L }
    }

    @Test
    fun aLikeMadeOnTheDocShowsInTheFeed() {
        val doc = social.host.post(11, 100, null, "https://r.example/1.jpg", null)
        val feed = showFeed()
        waitFor("the feed") { feed.contentAdapter?.itemCount == 1 }

        EventBus.getDefault().postSticky(MixLikeEvent(doc.id, true, 1))
        shadowOf(Looper.getMainLooper()).idle()

        val shown = (feed.contentAdapter.getItem(0) as DocModel).doc
        assertEquals(true to 1, shown.meLiked to shown.likes)
        assertNull(EventBus.getDefault().getStickyEvent(MixLikeEvent::class.java))
    }

    @Test
    fun repostsUnderTheOriginalAuthor() {
        val original = social.host.post(3, 100, null, "https://r.example/1.jpg", null)
        for (i in 2..3) social.host.post(10 + i, 100, original.id, "https://r.example/$i.jpg", null)
        val model = CompositionModel(social.context, social.apiDoc(original.id), "test")
        assertEquals(2, model.amountChildren)

        val reposts = Robolectric.buildActivity(CompositionRepostsActivity::class.java,
            CompositionRepostsActivity.newIntent(social.context, model)).setup().get()
        val feed = reposts.supportFragmentManager.findFragmentById(R.id.content_frame) as FeedFragment
        waitFor("the reposts") { feed.contentAdapter?.itemCount == 2 }
        assertEquals(listOf(3L, 2L), feed.ids())
        assertEquals("user3", feed.repostHeaderAdapter.user.username)
    }

    @Test
    fun highLoadBannerWhenTheFirstPageFails() {
        social.host.failWith = 503
        val feed = showFeed()
        waitFor("the high-load banner") { feed.highLoadContainer.visibility == View.VISIBLE }

        assertTrue(feed.childFragmentManager.findFragmentById(R.id.highLoadContainer) is HighLoadWebBannerFragment)
        assertEquals(0, feed.contentAdapter.itemCount)
    }
}
