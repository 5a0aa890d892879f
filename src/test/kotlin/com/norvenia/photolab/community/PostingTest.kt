/*
 * Robolectric tests that drive the post screen and a post's screen against the local server that
 * the Social rule provides. The first test wraps a small cached file and a remote URL in a
 * processing result and posts it while signed out. It then answers the login request after signing
 * user 4 in on the server, and checks the stored doc, the recent feed and the result handed back
 * to the caller. The second test seeds a doc on the server, opens it by its link and waits for its
 * action buttons.
 */
package com.norvenia.photolab.community

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.informe.halloween.R
import com.norvenia.photolab.activities.CompositionLoginActivity
import com.norvenia.photolab.activities.portrait.CompositionPostActivityPortrait
import com.norvenia.photolab.client.RestClient
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.models.TemplateModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PostingTest {
    @get:Rule
    val social = Social()

    @Test
    fun signInDescriptionThenTheCompositionIsInTheRecentFeed() {
        // The file only has to exist for Uri.fromFile; the test checks nothing of its three bytes.
        val file = File(social.context.cacheDir, "result.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val template = TemplateModel(100, "sepia", 1, "Sepia", null, null, null, null, 1f, 1f, null, 0)
        val remote = "https://processing.example/results/7.jpg"
        val event = ProcessingResultEvent(1.0, template, Uri.fromFile(file), null, 0, null,
            ProcessingResultEvent.Metadata(Uri.parse(remote), null, null, null, null, null, null))
        val intent = Intent(social.context, CompositionPostActivityPortrait::class.java)
            .putExtra("session_id", 1.0).putExtra(ProcessingResultEvent.EXTRA, event).putExtra(TemplateModel.EXTRA, template)
        val screen = Robolectric.buildActivity(CompositionPostActivityPortrait::class.java, intent).setup().get()

        screen.findViewById<EditText>(android.R.id.edit).setText("Old times #sepia")
        screen.findViewById<View>(R.id.post).performClick()
        // Posting while signed out starts the login screen for a result. The test signs user 4 in
        // on the server itself and answers that request with RESULT_OK, without running the login
        // screen.
        val login = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(CompositionLoginActivity::class.java.name, login.component!!.className)
        social.signIn(4)
        shadowOf(screen).receiveResult(login, Activity.RESULT_OK, Intent())
        // The post completes on other threads, so waitFor idles the main looper until
        // mCreatedComposition is set.
        waitFor("the created composition") { screen.mCreatedComposition != null }

        val doc = social.host.doc(screen.mCreatedComposition!!.id)
        // The doc must carry the signed-in uid 4, the template id 100 passed to TemplateModel, the
        // remote URL from the event metadata and the typed description.
        assertEquals(listOf(4, 100L, remote, "Old times #sepia"), listOf(doc.uid, doc.templateId, doc.resultUrl, doc.description))
        val recent = RestClient.getClient(social.context).recentFeed(null).execute().body()!!
        assertEquals(doc.id, recent.first().id)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.isFinishing)
        // The caller gets the new doc back in the "created_mix" parcelable, whose id must equal
        // the doc id.
        assertEquals(doc.id, shadowOf(screen).resultIntent.getParcelableExtra<TemplateModel>("created_mix")!!.id)
    }

    @Test
    fun aPostShowsItsLikeCommentAndRepostButtonsWithoutAContentPreview() {
        // Seeds a doc by user 4 with template 7, a result URL and null for the other arguments.
        val doc = social.host.post(4, 7, null, "https://r.example/7.jpg", null)
        val post = social.openPost(doc.id)
        // isShown is true only when a view and all of its ancestors are visible, so openPost
        // builds the screen with visible(); the null-safe check keeps a missing button from
        // throwing.
        waitFor("the buttons") { listOf(post.likeButton, post.commentButton, post.repostButton).all { it?.isShown == true } }
    }
}
