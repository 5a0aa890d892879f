/*
 * Hashtag tests on three seeded posts tagged #sunset twice, #sky and #summer. The search fragment
 * lists the best tags, narrows them to hints as text is typed, and its first hint opens
 * CompositionTagActivity, whose feed lists that tag's posts. The chip list shows the tags, and a
 * tap on a chip starts the tag page with the tag name.
 */
package com.norvenia.photolab.community

import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.informe.halloween.R
import com.norvenia.photolab.activities.CompositionTagActivity
import com.norvenia.photolab.activities.ToolbarActivity
import com.norvenia.photolab.fragments.FeedFragment
import com.norvenia.photolab.fragments.TagSearchFragment
import com.norvenia.photolab.fragments.TagsListFragment
import com.norvenia.photolab.models.DocModel
import com.norvenia.photolab.sync.SyncConfigService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TagsTest {
    @get:Rule
    val social = Social()

    class Host : ToolbarActivity()

    @Before
    fun posts() {
        assertTrue(SyncConfigService.sync(social.context))
        social.host.post(1, 100, null, "https://r.example/1.jpg", "#sunset at sea")
        social.host.post(2, 100, null, "https://r.example/2.jpg", "#sunset #sky")
        social.host.post(3, 101, null, "https://r.example/3.jpg", "#summer")
    }

    /**
     * Each call builds a new host and commits the fragment at once, so its views exist on return.
     */
    private fun show(fragment: Fragment): Host = Robolectric.buildActivity(Host::class.java).setup().get().also {
        it.supportFragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commitNow()
    }

    /**
     * Reads only laid-out children, which is why callers measure and lay out the list first; fails
     * if a child is not a TextView.
     */
    private fun RecyclerView.texts() = (0 until childCount).map { (getChildAt(it) as TextView).text.toString() }

    @Test
    fun hashtagSearchOpensTheTagsFeed() {
        val search = TagSearchFragment()
        val host = show(search)
        // Three distinct tags: sunset, sky and summer.
        waitFor("the best tags") { search.adapter.itemCount == 3 }
        // "su" matches #sunset and #summer but not #sky.
        search.queryView.setText("su")
        waitFor("the hints") { search.adapter.itemCount == 2 }
        // The list gets no layout pass here unless one is forced, and without layout it has no
        // children to read.
        search.recyclerView.measure(0, 0); search.recyclerView.layout(0, 0, 320, 400)
        assertEquals(listOf("#sunset", "#summer"), search.recyclerView.texts())

        search.recyclerView.getChildAt(0).performClick()
        val page = shadowOf(host).nextStartedActivity
        val tagScreen = Robolectric.buildActivity(CompositionTagActivity::class.java, page).setup().get()
        val feed = tagScreen.supportFragmentManager.findFragmentById(R.id.content_frame) as FeedFragment
        waitFor("the tag's posts") { feed.contentAdapter?.itemCount == 2 }
        // Posts 1 and 2 carry #sunset; post 2 is expected first.
        assertEquals(listOf(2L, 1L), (0 until 2).map { (feed.contentAdapter.getItem(it) as DocModel).doc.id })
    }

    @Test
    fun tagChipOpensTheTagsPage() {
        val chips = TagsListFragment.newInstance(null)
        val host = show(chips)
        // Four chips for three distinct tags; #sunset is expected at position 1.
        waitFor("the chips") { chips.chipAdapter.itemCount == 4 }
        chips.recyclerView.measure(0, 0); chips.recyclerView.layout(0, 0, 2000, 100)
        assertEquals("#sunset", chips.recyclerView.texts()[1])

        // Advances the main looper clock six seconds before the tap, running anything posted with
        // a delay up to then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        chips.recyclerView.getChildAt(1).performClick()
        // The tag extra holds the name without the '#'.
        assertEquals("sunset", shadowOf(host).nextStartedActivity.getStringExtra("tag"))
    }
}
