/*
 * Robolectric tests for the template info dialog and the combos screen it leads to. The first test
 * shows the dialog on a bare activity, clicks its two buttons in turn and checks the intent each
 * click starts. The second test syncs the config, seeds three posts on the Social rule's host,
 * opens the combos screen directly and checks that its feed lists only the posts tied to the
 * template. The posts are seeded before the screen is built.
 */
package com.norvenia.photolab.fragments

import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import com.norvenia.photolab.activities.portrait.CompositionEffectActivityPortrait
import com.norvenia.photolab.activities.portrait.NewPhotoChooserActivityPortrait
import com.norvenia.photolab.models.TemplateModel
import com.informe.halloween.R
import com.norvenia.photolab.community.Social
import com.norvenia.photolab.community.waitFor
import com.norvenia.photolab.models.DocModel
import com.norvenia.photolab.sync.SyncConfigService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InfoDialogFragmentTest {
    @get:Rule
    val social = Social()

    /**
     * Template with numeric id 100 and legacy id fx7. The chooser intent is checked by legacy id,
     * the combos intent by numeric id, and posts made with template 100 are the ones the feed must
     * list.
     */
    private val template = TemplateModel(100, "fx7", 1, "Fx", "file:///fx7.png", null, null, null, 1f, 1f, null, 0)

    @Test
    fun itsButtonOpensTheChooserForTheEffectAndCombosItsFeed() {
        val screen = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val dialog = InfoDialogFragment().apply { arguments = bundleOf(TemplateModel.EXTRA to template) }
        dialog.show(screen.supportFragmentManager, InfoDialogFragment.TAG)
        // Idling the main looper runs the pending show transaction, so dialog is non-null and its
        // buttons exist before they are clicked.
        shadowOf(Looper.getMainLooper()).idle()

        dialog.dialog!!.findViewById<android.view.View>(android.R.id.button1).performClick()
        // nextStartedActivity consumes the recorded intent, so the later call at the combos step
        // sees only the intent from the second click.
        val chooser: Intent = shadowOf(screen).nextStartedActivity
        assertEquals(NewPhotoChooserActivityPortrait::class.java.name, chooser.component!!.className)
        assertEquals("fx7", chooser.getParcelableExtra<TemplateModel>(TemplateModel.EXTRA)!!.legacyId)

        dialog.dialog!!.findViewById<android.view.View>(R.id.combos_with_effect).performClick()
        val combos: Intent = shadowOf(screen).nextStartedActivity
        assertEquals(CompositionEffectActivityPortrait::class.java.name, combos.component!!.className)
        // The combos intent carries the template under the literal "template" key rather than
        // TemplateModel.EXTRA; the second test builds its intent the same way.
        assertEquals(100L, combos.getParcelableExtra<TemplateModel>("template")!!.id)
    }

    @Test
    fun theCombosScreenListsThePostsMadeWithTheEffect() {
        // The sync result is asserted, so a failed config load stops the test here rather than
        // showing up later as an empty feed.
        assertTrue(SyncConfigService.sync(social.context))
        social.host.post(11, 100, null, "https://r.example/1.jpg", null)
        social.host.post(12, 101, null, "https://r.example/2.jpg", null)
        // Of the three posts, 11 and 13 use template 100 and 12 uses 101, so two items are
        // expected. Only the last post's doc is kept, for the order check.
        val doc = social.host.post(13, 100, null, "https://r.example/3.jpg", null)
        val intent = Intent(social.context, CompositionEffectActivityPortrait::class.java).putExtra("template", template)
        val screen = Robolectric.buildActivity(CompositionEffectActivityPortrait::class.java, intent).setup().get()
        val feed = screen.supportFragmentManager.findFragmentById(R.id.content_frame) as FeedFragment
        // The adapter may still be null or partly filled, so the test polls until it holds exactly
        // two items.
        waitFor("the effect's posts") { feed.contentAdapter?.itemCount == 2 }
        // Item 0 must be post 13, the later of the two matching posts, so the feed is expected to
        // put the most recent post first.
        assertEquals(doc.id, (feed.contentAdapter.getItem(0) as DocModel).doc.id)
    }
}
