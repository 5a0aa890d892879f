/*
 * Drives DeepLinksActivity with VIEW intents under Robolectric and checks which screens each link
 * starts and what extras they carry. The Social rule supplies a local host whose posts give the
 * ids the links name. The open helper builds and sets up the activity with the link as its data.
 * The stack helper then waits for the activity to finish and collects every intent it started, so
 * index 0 is the main screen and index 1 the linked one. Category and template links are checked
 * only after SyncConfigService.sync has filled the database they read from.
 */
package com.norvenia.photolab.activities.deeplink

import android.content.Intent
import android.net.Uri
import com.norvenia.photolab.activities.CompositionRepostsActivity
import com.norvenia.photolab.activities.MainActivity
import com.norvenia.photolab.activities.UserProfileActivity
import com.norvenia.photolab.activities.portrait.CompositionCommentsActivityPortrait
import com.norvenia.photolab.community.Social
import com.norvenia.photolab.community.waitFor
import com.norvenia.photolab.fragments.WebErrorAlertDialog
import com.norvenia.photolab.db.DbHelper
import com.norvenia.photolab.models.CategoryModel
import com.norvenia.photolab.models.CompositionModel
import com.norvenia.photolab.sync.SyncConfigService
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.models.neuroport.NeuroPortraitStyleModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeepLinksActivityTest {
    /**
     * The rule gives the local host, the app context and helpers such as openPost and signIn used
     * by the tests.
     */
    @get:Rule
    val social = Social()

    private fun open(link: String): DeepLinksActivity =
        Robolectric.buildActivity(DeepLinksActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()

    /** The screens a link starts, bottom first. */
    private fun stack(link: String): List<Intent> {
        val screen = open(link)
        // The activity finishes once it has started its screens, so waiting on isFinishing means
        // every started intent is recorded before they are read.
        waitFor("the link's screens") { screen.isFinishing }
        // generateSequence stops at the first null, so the list holds every intent not yet taken;
        // reversing it puts MainActivity first, as the doc comment says.
        return generateSequence { shadowOf(screen).nextStartedActivity }.toList().reversed()
    }

    @Test
    fun eachLinkTypeOpensItsScreenOverTheMainScreen() {
        // A post by user 7; its id is what the comment, related and combo links below point to.
        val doc = social.host.post(7, 100, null, "https://r.example/1.jpg", "dusk")
        // Composition links carry the post as a CompositionModel under the TemplateModel extra
        // key, so the extra is cast before its id is compared.
        fun composition(intent: Intent) = (intent.getParcelableExtra<TemplateModel>(TemplateModel.EXTRA) as CompositionModel).id

        val user = stack("photolab://u/42")
        assertEquals(listOf(MainActivity::class.java.name, UserProfileActivity::class.java.name), user.map { it.component!!.className })
        assertEquals(42, user[1].getIntExtra(Intent.EXTRA_UID, 0))
        // A tab link starts only the main screen, with the tab number as its extra; single fails
        // if anything else was started.
        assertEquals(3, stack("photolab://tab/3").single().getIntExtra(MainActivity.EXTRA_TAB_ID, 0))
        val comments = stack("photolab://comment/${doc.id}")[1]
        assertEquals(CompositionCommentsActivityPortrait::class.java.name, comments.component!!.className)
        assertEquals(doc.id, composition(comments))
        val related = stack("photolab://c/${doc.id}")[1]
        assertEquals(CompositionRepostsActivity::class.java.name, related.component!!.className)
        assertEquals(doc.id, composition(related))
        val combo = stack("photolab://d/${doc.id}")[1]
        assertEquals(true, combo.getBooleanExtra("from_deep_link", false))
        assertEquals(doc.id, composition(combo))
        // An unknown segment, and a user link whose id is not a number, both fall back to the main
        // screen alone.
        assertEquals(MainActivity::class.java.name, stack("photolab://nothing/1").single().component!!.className)
        assertEquals(MainActivity::class.java.name, stack("photolab://u/abc").single().component!!.className)

        assertTrue(SyncConfigService.sync(social.context))
        val db = DbHelper.getInstance(social.context)
        // The first category and the first template inside it give real catalog ids to build the
        // group and fx links from.
        val group = DbHelper.readContentList(social.context, db.getContentCursor(false, 1)).first() as CategoryModel
        val fx = DbHelper.readContentList(social.context, db.getContentCursor(true, group.id.toInt())).first() as TemplateModel
        assertEquals(group.id, stack("photolab://group/${group.id}")[1].getParcelableExtra<CategoryModel>(CategoryModel.EXTRA)!!.id)
        // The fx link is checked by legacyId of the template it passes, not by its id.
        assertEquals(fx.legacyId, stack("photolab://fx/${fx.id}")[1].getParcelableExtra<TemplateModel>(TemplateModel.EXTRA)!!.legacyId)
        assertTrue(stack("photolab://neuro_portraits")[1].getParcelableExtra<TemplateModel>(TemplateModel.EXTRA) is NeuroPortraitStyleModel)
    }

    @Test
    fun aCompositionTheWebCannotGiveShowsTheWebErrorWithItsCancelUrl() {
        // No post with this id exists on the host, so fetching the composition fails and the error
        // dialog appears instead of a screen.
        val screen = open("photolab://combo/999999?cancel_url=https://pages.example/cancel")
        waitFor("the error dialog") { screen.supportFragmentManager.findFragmentByTag(WebErrorAlertDialog.TAG) != null }
        val dialog = screen.supportFragmentManager.findFragmentByTag(WebErrorAlertDialog.TAG) as WebErrorAlertDialog
        // Calls the dialog's cancel callback with the cancel_url it keeps in its arguments, as
        // tapping cancel would.
        dialog.callback.onCancel(dialog.requireArguments().getString("endpoint_cancel_url"))
        // Cancelling opens the link's cancel_url and then finishes the activity.
        assertEquals("https://pages.example/cancel", shadowOf(screen).nextStartedActivity.dataString)
        assertEquals(true, screen.isFinishing)
    }

    @Test
    fun aUsersLinkGivesTheProfileTheUsersName() {
        // The post makes user 7 known to the host, whose name "user7" is then passed to the
        // profile as its title.
        social.host.post(7, 100, null, "https://r.example/1.jpg", null)
        assertEquals("user7", stack("photolab://u/7")[1].getStringExtra(Intent.EXTRA_TITLE))
    }

    @Test
    fun aPostsLinkGivesItsEffectsToItsScreen() {
        val doc = social.host.post(11, 100, null, "https://r.example/1.jpg", null)
        val post = social.openPost(doc.id)
        // The post's screen receives the composition with its single effect, checked here by
        // legacyId.
        assertEquals("sepia", (post.template as CompositionModel).templateModels.single().templateModel.legacyId)
    }
}
