/*
 * Two Robolectric tests of ConstructorActivity. The first passes a processing result whose image
 * URI points at no file and expects the activity to close itself. The second syncs the config from
 * the Social rule's server and passes an image as if it were shared from another app. It then taps
 * the Mono effect and waits for the shown bitmap to turn grey. Its finally block cancels
 * OpeProcessor's job and idles the main looper, so a running job doesn't carry on past the test.
 */
package com.norvenia.photolab.activities

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.informe.halloween.R
import com.norvenia.photolab.community.Social
import com.norvenia.photolab.community.waitFor
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.models.ConstructorModel
import com.norvenia.photolab.models.ImageUriPair
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.services.OpeProcessor
import com.norvenia.photolab.sync.SyncConfigService
import com.norvenia.photolab.utils.CoroutineOrThread
import java.io.File
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ConstructorActivityTest {
    private val context get() = RuntimeEnvironment.getApplication()
    @get:Rule
    val social = Social()

    @Test
    fun aResultWhoseImageIsGoneClosesTheConstructor() {
        val template = TemplateModel(100, "sepia", 1, "Sepia", null, null, null, null, 1f, 1f, null, 0)
        // A relative path with no file behind it. It is used as the result, the metadata URI and
        // the only entry of its list.
        val gone = Uri.parse("/nowhere/result.png")
        val event = ProcessingResultEvent(1.0, template, gone, null, 0, null,
            ProcessingResultEvent.Metadata(gone, null, null, null, null, arrayListOf(gone), null))
        val model = ConstructorModel(context, template, event, null, CoroutineOrThread(null))
        val intent = ConstructorActivity.createIntent(context).putExtra(TemplateModel.EXTRA, model)
        // The model travels in the intent under TemplateModel.EXTRA, and setup() starts the
        // activity that has to notice the missing image.
        val activity = Robolectric.buildActivity(ConstructorActivity::class.java, intent).setup().get()

        waitFor("the constructor closes") { activity.isFinishing }
    }

    @Test
    fun anImageFromAnotherAppGetsTheEffectsAppliedOnTheServer() {
        try {
            // The sync must succeed first, because the effect buttons the test taps come from the
            // synced config.
            assertTrue(SyncConfigService.sync(context))
            val file = File(context.cacheDir, "sent.png")
            // A 4×2 bitmap filled with red, so any pixel shows whether the effect has been
            // applied.
            file.outputStream().use { Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val intent = ConstructorActivity.buildIntent(context).putExtra("extra_from_external_app", true)
                .putExtra(ImageUriPair.EXTRA, ImageUriPair(Uri.parse("content://other.app/1"), Uri.fromFile(file), null, null))
            val screen = Robolectric.buildActivity(ConstructorActivity::class.java, intent).setup().get()
            // The shared image is the only photo in the list.
            assertEquals(1, screen.findViewById<RecyclerView>(R.id.constructor_photos).adapter!!.itemCount)

            // single() fails unless exactly one child of the effects row is a button labelled
            // Mono.
            screen.findViewById<ViewGroup>(R.id.constructor_effects).children.single { (it as Button).text == "Mono" }.performClick()

            val image = screen.findViewById<ImageView>(R.id.constructor_image)
            // The effect is applied on the server and the result comes back asynchronously, so the
            // test polls the shown bitmap's first pixel for the expected grey.
            waitFor("the grey result") { (image.drawable as BitmapDrawable).bitmap.getPixel(0, 0) == Color.rgb(76, 76, 76) }
            screen.finish()
        } finally {
            // job can be null when nothing is running. Otherwise runBlocking waits until the
            // cancelled job has ended.
            OpeProcessor.getInstance(context).job?.let { runBlocking { it.cancelAndJoin() } }
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
