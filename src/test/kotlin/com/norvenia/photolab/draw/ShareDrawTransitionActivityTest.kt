/*
 * Robolectric tests of the screen that renders a transition video from a ProcessingResultEvent.
 * open builds an event whose result image is grey and whose before image is the given URI, then
 * starts the screen with it. The first test registers a pass-through H.264 encoder and an app that
 * accepts video/mp4 shares, taps a share row, and checks the FileProvider URI and the size of the
 * written video. The second test gives a before image that was never written and expects the
 * screen to finish with the matching error toast.
 */
package com.norvenia.photolab.draw

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaFormat
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.informe.halloween.R
import com.norvenia.photolab.adapters.groups.ShareBaseAdapter
import com.norvenia.photolab.community.waitFor
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.exceptions.CouldNotOpenImageException
import com.norvenia.photolab.models.ImageUriPair
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.utils.ErrorHandler
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareDrawTransitionActivityTest {

    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun forgetRoots() {
        // FileProvider keeps the roots of the first test's folders in a static cache
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Writes a 32x32 PNG filled with one colour into the cache; the nanoTime in the name keeps
     * each call's file unique.
     */
    private fun image(color: Int): Uri {
        val file = File(context.cacheDir, "image${System.nanoTime()}.png")
        file.outputStream().use { Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    private fun open(before: Uri): ShareDrawTransitionActivity {
        val template = TemplateModel(900, "mono", 1, "Mono", null, null, null, null, 1f, 1f, null, 0)
        val event = ProcessingResultEvent(1.0, template, image(Color.GRAY), arrayListOf(ImageUriPair(before, null, null, null)), 0, null,
            ProcessingResultEvent.Metadata(null, null, null, null, null, null, null))
        return Robolectric.buildActivity(ShareDrawTransitionActivity::class.java, ShareDrawTransitionActivity.createIntent(context, event)).setup().get()
    }

    @Test
    fun theTransitionReportsItsProgressThenItsFileGoesToTheApp() {
        // the device's H.264 encoder: Robolectric's codec passes each frame through
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
            ShadowMediaCodec.CodecConfig(32 * 32 * 3 / 2, 32 * 32 * 3 / 2) { input, output -> output.put(input) })
        val pm = shadowOf(context.packageManager)
        val app = ComponentName("com.example.video", "com.example.video.Share")
        // The activity and its ACTION_SEND filter for video/mp4 let the package manager resolve
        // this app as a share target.
        pm.addActivityIfNotPresent(app)
        pm.addIntentFilterForActivity(app, IntentFilter(Intent.ACTION_SEND).apply { addDataType("video/mp4") })
        val activity = open(image(Color.RED))
        val progress = activity.findViewById<TextView>(R.id.share_draw_progress_text)
        assertEquals(View.VISIBLE, progress.visibility)
        // Before any encoding the progress text shows 0.
        assertEquals(context.getString(R.string.result_draw_transition_processing, 0), progress.text)

        // The share_list view is a ViewGroup whose first child is the RecyclerView of share
        // targets.
        val list = activity.findViewById<View>(R.id.share_list).let { (it as android.view.ViewGroup).getChildAt(0) as RecyclerView }
        list.measure(0, 0); list.layout(0, 0, 2000, 300)
        // Resets the rows' shared last-click time so that the click below is not dropped as too
        // close to an earlier one.
        ShareBaseAdapter.ShareItemViewHolder.lastClickTime = 0
        // The row at index 1 is expected to share to the app registered above.
        list.getChildAt(1).performClick()

        // Encoding runs off the test thread, so the test polls until an activity has been started.
        waitFor("the share") { shadowOf(activity).peekNextStartedActivity() != null }
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(View.GONE, progress.visibility)
        assertEquals(app, sent.component)
        assertEquals("video/mp4", sent.type)
        val stream = sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.informe.halloween.fileprovider", stream.authority)
        // The shared file is looked up in the cache's share folder under the URI's last path
        // segment.
        val shared = File(File(context.cacheDir, "share"), stream.lastPathSegment!!)
        // Robolectric's muxer writes the samples alone: 30 frames, passed through
        assertEquals(30 * 32 * 32 * 3 / 2L, shared.length())
    }

    @Test
    fun aRenderErrorClosesTheScreenWithTheError() {
        // The before image's file is never created, so rendering cannot open it.
        val activity = open(Uri.fromFile(File(context.cacheDir, "gone.png")))

        waitFor("the screen to close") { activity.isFinishing }
        // The toast has to match the message ErrorHandler builds for CouldNotOpenImageException.
        assertEquals(ErrorHandler.getErrorMessage(context, CouldNotOpenImageException(), false), ShadowToast.getTextOfLatestToast())
    }
}
