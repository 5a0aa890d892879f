/*
 * Opens the comments screen for a post on the local host. It checks that the caption is listed as
 * the first row and the comments after it, that sending adds a row and a comment on the host, and
 * that the new count is posted as CommentsCountChangedEvent. The test registers itself on the
 * default EventBus so onCount records the counts, and unregisters before checking that leaving
 * with an unsent comment asks first.
 */
package com.norvenia.photolab.community

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.informe.halloween.R
import com.norvenia.photolab.activities.portrait.CompositionCommentsActivityPortrait
import com.norvenia.photolab.events.CommentsCountChangedEvent
import com.norvenia.photolab.models.CompositionModel
import com.norvenia.photolab.models.TemplateModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CommentsTest {
    @get:Rule
    val social = Social()

    /**
     * Counts received in order; a single send must add exactly one entry.
     */
    val counts = mutableListOf<Int>()

    /**
     * EventBus calls this only while the test is registered.
     */
    @Subscribe
    fun onCount(e: CommentsCountChangedEvent) {
        counts += e.count
    }

    @Test
    fun listsTheCommentsAndPostsOne() {
        val doc = social.host.post(7, 100, null, "https://r.example/1.jpg", "At dusk #sky")
        social.host.comment(doc, 8, "nice")
        social.signIn(9)
        // apiDoc returns the host's post in API form, from which the screen's model is built.
        val model = CompositionModel(social.context, social.apiDoc(doc.id), "test")
        EventBus.getDefault().register(this)

        val screen = Robolectric.buildActivity(CompositionCommentsActivityPortrait::class.java,
            Intent().putExtra(TemplateModel.EXTRA, model)).setup().get()
        val list = screen.findViewById<RecyclerView>(android.R.id.list)
        // Reads the text1 of each child row; only rows laid out as children are seen.
        fun rows() = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(android.R.id.text1).text.toString() }
        waitFor("the comments") { rows().size == 2 }
        // The caption comes first, shown with its author like a comment.
        assertEquals(listOf("user7: At dusk #sky", "user8: nice"), rows())

        screen.findViewById<EditText>(android.R.id.edit).setText("lovely")
        screen.findViewById<TextView>(R.id.send).performClick()
        waitFor("the posted comment") { rows().size == 3 }

        assertEquals("user9: lovely", rows()[2])
        // The host keeps each comment's text at index 2 of its entry.
        assertEquals(listOf("nice", "lovely"), doc.comments.map { it[2] })
        // The count after sending is 2, the two comments; the caption is not counted.
        assertEquals(listOf(2), counts)
        EventBus.getDefault().unregister(this)

        // back with an unsent comment asks before leaving it
        screen.findViewById<EditText>(android.R.id.edit).setText("half")
        screen.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(screen.isFinishing)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.isFinishing)
    }
}
