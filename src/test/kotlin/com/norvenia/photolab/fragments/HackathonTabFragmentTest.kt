/*
 * Robolectric test of which page the hackathon tab loads. shownPage hosts a new tab with
 * content_id 4 in Screen, waits until its WebView has loaded a URL, and returns that URL. Without
 * a saved team the red team's page is expected; once "team" is stored as "blue" in the tab's
 * preferences, the blue team's page is expected.
 */
package com.norvenia.photolab.fragments

import android.content.Context
import androidx.core.os.bundleOf
import com.informe.halloween.R
import com.norvenia.photolab.activities.ToolbarActivity
import com.norvenia.photolab.community.Social
import com.norvenia.photolab.community.waitFor
import com.norvenia.photolab.sync.SyncConfigService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HackathonTabFragmentTest {

    class Screen : ToolbarActivity()

    @get:Rule
    val social = Social()

    private fun shownPage(): String? {
        val screen = Robolectric.buildActivity(Screen::class.java).setup().get()
        val tab = HackathonTabFragment().apply { arguments = bundleOf("content_id" to 4) }
        screen.supportFragmentManager.beginTransaction().add(R.id.content_frame, tab).commitNow()
        /**
         * The page loads asynchronously, so the test waits for the WebView's last loaded URL.
         */
        waitFor("the page") { shadowOf(tab.webView).lastLoadedUrl != null }
        return shadowOf(tab.webView).lastLoadedUrl
    }

    @Test
    fun teamTabShowsThePageOfTheSavedTeamElseTheDefaultOne() {
        val context = RuntimeEnvironment.getApplication()
        assertTrue(SyncConfigService.sync(context))
        assertEquals("https://config.example/teams/red", shownPage())

        // commit writes the preference synchronously, so the next tab reads "blue".
        context.getSharedPreferences(HackathonTabFragment.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("team", "blue").commit()
        assertEquals("https://config.example/teams/blue", shownPage())
    }
}
