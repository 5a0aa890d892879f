/*
 * Robolectric tests of ContentListFragment, with the config synced from the Social server. Before
 * each test the ad manager and the AdCellFetcher singleton are cleared, so no ad state from an
 * earlier test remains. list hosts a new fragment in Screen with its content type, id and legacy
 * id as arguments. categoryScreen opens CategoryActivity for the "sky" category read from the
 * database and waits until its fragment has items. The tests check the items and ad slots that are
 * shown, where taps lead, and the history list.
 */
package com.norvenia.photolab.fragments

import android.content.Intent
import android.os.Looper
import androidx.core.os.bundleOf
import com.informe.halloween.R
import com.norvenia.photolab.activities.CategoryActivity
import com.norvenia.photolab.activities.ToolbarActivity
import com.norvenia.photolab.activities.portrait.NewPhotoChooserActivityPortrait
import com.norvenia.photolab.ads.AdCellFetcher
import com.norvenia.photolab.community.Social
import com.norvenia.photolab.community.waitFor
import com.norvenia.photolab.db.DbHelper
import com.norvenia.photolab.db.HistorySource
import com.norvenia.photolab.models.AdSource
import com.norvenia.photolab.models.CategoryModel
import com.norvenia.photolab.models.RepeatModel
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.models.TypedContent
import com.norvenia.photolab.sync.SyncConfigService
import com.norvenia.photolab.utils.AdHelper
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
class ContentListFragmentTest {

    class Screen : ToolbarActivity()

    private val context get() = RuntimeEnvironment.getApplication()
    @get:Rule
    val social = Social()
    private val server get() = social.server

    @Before
    fun start() {
        AdHelper.adManager = null
        AdCellFetcher.instance = null
        assertTrue(SyncConfigService.sync(context))
    }

    /**
     * Gives the shared waitFor a fixed label and a 5000 ms limit.
     */
    private fun waitFor(condition: () -> Boolean) = waitFor("condition", 5000, condition)

    /**
     * Anything other than a TemplateModel is cast to CategoryModel, so any other item type throws
     * ClassCastException.
     */
    private fun ids(items: List<TypedContent>) = items.map { (it as? TemplateModel)?.legacyId ?: (it as CategoryModel).legacyId }

    private fun list(type: Int, id: Int, legacyId: String): Pair<Screen, ContentListFragment> {
        val screen = Robolectric.buildActivity(Screen::class.java).setup().get()
        val fragment = ContentListFragment().apply { arguments = bundleOf("content_type" to type, "content_id" to id, "legacy_id" to legacyId) }
        // commitNow creates the fragment before list returns, so callers can read its adapter at
        // once.
        screen.supportFragmentManager.beginTransaction().add(R.id.content_frame, fragment).commitNow()
        return screen to fragment
    }

    /**
     * single throws when no category or more than one category has the legacy id.
     */
    private fun category(legacyId: String) = DbHelper.readContentList(context, DbHelper.getInstance(context).getContentCursor(false, 1))
        .map { it as CategoryModel }.single { it.legacyId == legacyId }

    private fun categoryScreen(): Pair<CategoryActivity, ContentListFragment> {
        val screen = Robolectric.buildActivity(CategoryActivity::class.java, CategoryActivity.createIntent(context, category("sky"))).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The activity adds the fragment under ContentListFragment.TAG; idling the main looper
        // first lets that transaction run.
        val fragment = screen.supportFragmentManager.findFragmentByTag(ContentListFragment.TAG) as ContentListFragment
        waitFor { fragment.adapter.itemCount > 0 }
        return screen to fragment
    }

    @Test
    fun categoryShowsItsEffectsAndNoAdCellsWhenNoAdFills() {
        val (screen, fragment) = categoryScreen()
        val fetcher = AdCellFetcher.getInstance(context)
        val admob = AdSource("admob", "admob-native")
        val facebook = AdSource("facebook", "fb-native")
        // Ad cells are checked only once both configured sources are marked as failing.
        waitFor { fetcher.isFailing(admob) && fetcher.isFailing(facebook) }

        assertEquals("Sky", screen.toolbar.title)
        // the config's order, with the ad rules: facebook at 0, admob at 2 and 4
        assertEquals(listOf(facebook, null, admob, null, admob), fragment.adapter.allItems.map { (it as? RepeatModel.AdModel)?.source })
        // allItems keeps the five ad slots, but items and the shown rows hold only the two
        // effects, because neither source filled.
        assertEquals(listOf("sunset_sky", "mono"), ids(fragment.adapter.items))
        assertEquals(2, fragment.recyclerView.childCount)
    }

    @Test
    fun tapOnACategoryOpensItsScreen() {
        // Expects a list of two categories.
        val (screen, fragment) = list(2200000, 1, "effects")
        waitFor { fragment.adapter.itemCount == 2 }
        assertEquals(listOf("classic", "sky"), ids(fragment.adapter.items))

        // a tap counts 5 s after the last UI action (the clock starts near 0 here)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        // Position 1 is the "sky" category.
        fragment.recyclerView.findViewHolderForAdapterPosition(1)!!.itemView.performClick()

        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(CategoryActivity::class.java.name, intent.component!!.className)
        assertEquals("sky", intent.getParcelableExtra<CategoryModel>(CategoryModel.EXTRA)!!.legacyId)
    }

    @Test
    fun tapOnAnEffectOpensThePhotoChooserForIt() {
        val (screen, fragment) = categoryScreen()

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        // Position 0 is the effect sunset_sky.
        fragment.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView.performClick()

        val intent: Intent = shadowOf(screen).nextStartedActivity
        assertEquals(NewPhotoChooserActivityPortrait::class.java.name, intent.component!!.className)
        assertEquals("sunset_sky", intent.getParcelableExtra<TemplateModel>(TemplateModel.EXTRA)!!.legacyId)
        // The chooser's intent is expected to carry the effect's title, the lazy-init flag and
        // category 11.
        assertEquals("Sunset sky", intent.getStringExtra(Intent.EXTRA_TITLE))
        assertTrue(intent.getBooleanExtra("lazy_init_photo_chooser", false))
        assertEquals(11, intent.getIntExtra("force_category_id", -1))
    }

    @Test
    fun historyShowsTheEffectsThatWereUsed() {
        val db = DbHelper.getInstance(context)
        // The mono template is read from the database so that a real record can be put into the
        // history.
        val mono = DbHelper.readContentList(context, db.getContentCursor(true, 10)).map { it as TemplateModel }.single { it.legacyId == "mono" }
        // putAsync returns before the write, so the test waits for the history cursor to hold one
        // row.
        HistorySource.putAsync(context, mono)
        waitFor { db.getContentCursor(false, 3).use { it.count } == 1 }

        val (_, fragment) = list(2500000, 3, "history")

        waitFor { fragment.adapter.itemCount == 1 }
        assertEquals(listOf("mono"), ids(fragment.adapter.items))
    }
}
