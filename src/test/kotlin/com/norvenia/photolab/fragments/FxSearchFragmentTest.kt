/*
 * Robolectric tests of the effect search fragment, hosted in Screen after each test has synced the
 * config from the Social server. Results arrive through both background work and main looper
 * posts, so idleUntil advances real time and the looper clock together. rows reads the visible
 * rows as "title subtitle". The tests type queries and check suggestions, keyword matches,
 * narrowing by a filter and the empty state.
 */
package com.norvenia.photolab.fragments

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.informe.halloween.R
import com.norvenia.photolab.activities.ToolbarActivity
import com.norvenia.photolab.community.Social
import com.norvenia.photolab.sync.SyncConfigService
import java.time.Duration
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
class FxSearchFragmentTest {

    class Screen : ToolbarActivity()

    @get:Rule
    val social = Social()
    private lateinit var search: FxSearchFragment

    @Before
    fun start() {
        assertTrue(SyncConfigService.sync(RuntimeEnvironment.getApplication()))
        val screen = Robolectric.buildActivity(Screen::class.java).setup().get()
        search = FxSearchFragment()
        screen.supportFragmentManager.beginTransaction().add(R.id.content_frame, search).commitNow()
    }

    private fun idleUntil(done: () -> Boolean) {
        // Gives up after 5 s of real time without failing; rowsBecome's assert reports what was
        // shown instead.
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            // Each round sleeps 20 ms and advances the looper by 20 ms, so delayed posts come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    private fun rows(): List<String> {
        val rv = search.recyclerView
        // A list that is not visible counts as showing no rows.
        return if (rv.visibility != View.VISIBLE) emptyList() else (0 until rv.childCount).map { i ->
            val row = rv.getChildAt(i)
            row.findViewById<TextView>(R.id.title).text.toString() + " " + row.findViewById<TextView>(R.id.subtitle).text
        }
    }

    /** The shown rows, as "title subtitle", become the expected ones. */
    private fun rowsBecome(expected: List<String>) {
        idleUntil { rows() == expected }
        // The failure message carries the query and the filter text, so a mismatch shows the state
        // it came from.
        assertEquals(search.queryView.text.toString() + "|" + search.filterText.text, expected, rows())
    }

    private fun tapRow(index: Int) {
        search.recyclerView.getChildAt(index).performClick()
    }

    @Test
    fun suggestionsWithTheirCountsUnderTwoCharacters() {
        search.queryView.setText("se")
        // With "se" the rows are effects with their category as subtitle.
        rowsBecome(listOf("Sepia Classic", "Sunset sky Sky"))
        search.queryView.setText("s")
        // With one character the rows are filters with their effect counts.
        rowsBecome(listOf("Animated 1", "Portraits 1"))
    }

    @Test
    fun queryFindsByKeywordsAndAFilterNarrowsIt() {
        search.queryView.setText("se")
        rowsBecome(listOf("Sepia Classic", "Sunset sky Sky"))
        // "clouds" is a keyword of the sky_changer filter in the config, which the sunset sky has
        search.queryView.setText("clouds")
        rowsBecome(listOf("Sunset sky Sky"))

        search.queryView.setText("")
        rowsBecome(listOf("Animated 1", "Portraits 1"))
        // Tapping the first row chooses the "Animated" filter.
        tapRow(0)
        assertEquals("Animated", search.filterText.text.toString())
        // With that filter and an empty query, only the sunset sky is listed.
        rowsBecome(listOf("Sunset sky Sky"))
        search.queryView.setText("se")
        rowsBecome(listOf("Sunset sky Sky"))

        // Tapping the filter text clears the filter, and the "se" results come back.
        search.filterText.performClick()
        rowsBecome(listOf("Sepia Classic", "Sunset sky Sky"))
    }

    @Test
    fun queryWithoutMatchShowsNotFound() {
        search.queryView.setText("zzz")
        idleUntil { search.emptyView.visibility == View.VISIBLE }
        // Without a match the list is made invisible instead of gone.
        assertEquals(View.INVISIBLE, search.recyclerView.visibility)
        assertEquals("No effects found", search.emptyView.text.toString())
    }
}
