/*
 * The tests feed ExternalAppEntryPointActivity three incoming intents. The first is ACTION_SEND
 * with an image stream. The second is ACTION_VIEW of an https URL the local server has no file
 * for. The third is ACTION_SEND with no stream. For the sent image, the activity caches the file,
 * starts MainActivity and then ConstructorActivity, and finishes. In the other two cases it
 * finishes without starting anything. start() clears CacheAndUpload's instance, so cached entries
 * from other tests can't show up here.
 */
package com.norvenia.photolab.activities

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import com.norvenia.photolab.community.Social
import com.norvenia.photolab.community.waitFor
import com.norvenia.photolab.models.ImageUriPair
import com.norvenia.photolab.services.CacheAndUpload
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExternalAppEntryPointActivityTest {
    private val context get() = RuntimeEnvironment.getApplication()
    @get:Rule
    val social = Social()
    private val server get() = social.server

    @Before
    fun start() {
        CacheAndUpload.instance = null
    }

    @Test
    fun aSentImageIsCachedAndOpensTheConstructorOverTheMainScreen() {
        // The sent image is a real PNG in filesDir, shared by its file URI.
        val photo = Uri.fromFile(File(context.filesDir, "sent.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        })
        val screen = Robolectric.buildActivity(ExternalAppEntryPointActivity::class.java,
            Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, photo)).setup().get()
        // The hand-off runs asynchronously, so the test polls until the activity finishes.
        waitFor("the hand-off") { screen.isFinishing }

        // Takes recorded intents until none is left. reversed() puts them in the order the
        // assertion below expects, with MainActivity first.
        val started = generateSequence { shadowOf(screen).nextStartedActivity }.toList().reversed()
        assertEquals(listOf(MainActivity::class.java.name, ConstructorActivity::class.java.name), started.map { it.component!!.className })
        val constructor = started[1]
        // the main screen stays under the constructor: only the first intent clears the task
        assertEquals(listOf(true, false), started.map { it.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0 })
        // The constructor is told that the image came from another app.
        assertTrue(constructor.getBooleanExtra("extra_from_external_app", false))
        val pair = constructor.getParcelableExtra<ImageUriPair>(ImageUriPair.EXTRA)!!
        assertEquals(photo, pair.source.uri)
        // The cache URI must point at a file that now exists on disk.
        assertTrue(File(pair.cache!!.path!!).exists())
        // -1 as the default tells a missing extra apart from the 0 the activity sends.
        assertEquals(0, constructor.getIntExtra("extra_face_found", -1))
    }

    @Test
    fun aWebImageTheServerDoesNotHaveOpensNothing() {
        // A web URI that the local server has nothing for.
        val gone = Uri.parse("https://processing.example/files/99")
        val screen = Robolectric.buildActivity(ExternalAppEntryPointActivity::class.java, Intent(Intent.ACTION_VIEW, gone)).setup().get()
        waitFor("the hand-off") { screen.isFinishing }

        assertNull(shadowOf(screen).nextStartedActivity)
        // The failed download leaves no cache entry for that URI.
        assertNull(CacheAndUpload.getInstance(context).cached[gone])
    }

    @Test
    fun aSendWithoutAnImageJustCloses() {
        val screen = Robolectric.buildActivity(ExternalAppEntryPointActivity::class.java, Intent(Intent.ACTION_SEND)).setup().get()
        // No waitFor is needed: without a stream, the activity finishes during setup().
        assertTrue(screen.isFinishing)
        assertNull(shadowOf(screen).nextStartedActivity)
    }
}
