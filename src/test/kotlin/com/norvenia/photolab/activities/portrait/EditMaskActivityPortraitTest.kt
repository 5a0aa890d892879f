/*
 * Checks the round trip from a page's editMask web action to EditMaskActivityPortrait and back. A
 * Page fragment holds an EditMaskEventProcessor that keeps whatever mask result it is handed.
 * Processing an editMask callback URI starts the editor for a result. The test builds the editor
 * from that intent, checks that its layers show the photo and then the mask, and checks that
 * zooming shows the hint. Finally it feeds the editor's result back to the host and checks that
 * the mask came through and the page's processor received a result.
 */
package com.norvenia.photolab.activities.portrait

import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.norvenia.photolab.fragments.EditMaskFragment
import com.norvenia.photolab.models.EditableMask
import com.norvenia.photolab.utils.web.WebActionUriParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EditMaskActivityPortraitTest {

    /**
     * The processor is made in onCreate, so the page must be added with commitNow before process
     * is called.
     */
    class Page : Fragment() {
        var result: String? = null
        lateinit var processor: WebActionUriParser.EditMaskEventProcessor

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            processor = object : WebActionUriParser.EditMaskEventProcessor(this, null, "test") {
                // Keeps the result so the test can check that the editor's answer reached the
                // page.
                override fun onMaskResult(maskResult: String?) { result = maskResult }
                override fun setCallbackFunc(callbackFunc: String?) {}
            }
        }
    }

    @Test
    fun editMaskOpensTheEditorWithThePageMaskAndClosingRunsTheCallback() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val page = Page()
        host.supportFragmentManager.beginTransaction().add(page, "page").commitNow()
        // src[0] and mask[0] give the first layer's photo and mask, and func names the page
        // callback.
        page.processor.process("editMask", Uri.parse("callback://editMask?func=cb&src[0]=https://img.test/photo.jpg&mask[0]=https://img.test/mask.png"))

        val intent = shadowOf(host).nextStartedActivityForResult
        val activity = Robolectric.buildActivity(EditMaskActivityPortrait::class.java, intent.intent).setup().visible().get()
        val fragment = activity.supportFragmentManager.findFragmentById(android.R.id.content) as EditMaskFragment
        // Each layer view carries its source URL as contentDescription, read here in child order.
        val shown = (0 until fragment.layers.childCount).map { fragment.layers.getChildAt(it).contentDescription }
        assertEquals(listOf("https://img.test/photo.jpg", "https://img.test/mask.png"), shown)
        fragment.stickersView.zoom = 2f
        // Setting zoom does not notify on its own here, so the listener is called directly with
        // the same value.
        fragment.stickersView.zoomChangeListener.onZoomChanged(2f)
        assertEquals(View.VISIBLE, fragment.zoomHint.visibility)

        activity.finish()
        // Robolectric does not deliver activity results by itself; receiveResult passes the
        // editor's code and intent to the host, and idling runs the work that follows on the main
        // looper.
        shadowOf(host).receiveResult(intent.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://img.test/mask.png",
            shadowOf(activity).resultIntent.getParcelableArrayListExtra<EditableMask>(EditableMask.EXTRA)!![0].mask.mask)
        assertNotNull(page.result)
    }
}
