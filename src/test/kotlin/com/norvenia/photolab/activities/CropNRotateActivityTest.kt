/*
 * Robolectric tests of CropNRotateActivity. Each test writes a 20×10 PNG, wraps it in a
 * CropNRotateModel and starts the activity with createCropIntent or newIntent. Touches are then
 * sent to crop_image. Every drag runs from 75%,50% to 25%,10% of the view's size, and the expected
 * crop rect is those fractions put in order: left 0.25, top 0.1, right 0.75, bottom 0.5, within
 * 0.01. The tests check that rotate and flip are recorded, that a tap leaves the crop alone, that
 * crops survive recreation, and that done uploads the unchanged file. start() clears
 * CacheAndUpload's instance so each test begins with a fresh one.
 */
package com.norvenia.photolab.activities

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.RectF
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.informe.halloween.R
import com.norvenia.photolab.community.Social
import com.norvenia.photolab.community.waitFor
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.ImageUriPair
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.services.CacheAndUpload
import java.io.File
import localserver.ProcessingHost
import org.junit.Assert.assertArrayEquals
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
class CropNRotateActivityTest {

    private val context get() = RuntimeEnvironment.getApplication()
    @get:Rule
    val social = Social()
    private val server get() = social.server
    private val template = TemplateModel(7, "fx7", 1, "Fx", null, null, null, null, 1f, 1f, null, 0)

    @Before
    fun start() {
        // Drops any instance left by an earlier test, so cached and uploaded entries don't carry
        // over.
        CacheAndUpload.instance = null
    }

    /**
     * Every call writes the same file name, so a second call overwrites photo.png and all models
     * in a test point at one file.
     */
    private fun photo(): File = File(context.filesDir, "photo.png").apply {
        outputStream().use { Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        // Down time and event time are equal, and metaState is 0.
        val now = SystemClock.uptimeMillis()
        // Goes through dispatchTouchEvent, so the view's own touch handling builds the crop from
        // these events.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    @Test
    fun rotatingAndCroppingReturnsTheModel() {
        val model = CropNRotateModel(ImageUriPair(Uri.fromFile(photo()), null, null, null))
        val intent = CropNRotateActivity.createCropIntent(context, 1.0, template, 1, arrayOf(model), true)
        // visible() attaches and lays out the views, so crop_image has a non-zero width and height
        // for the touch positions.
        val activity = Robolectric.buildActivity(CropNRotateActivity::class.java, intent).setup().visible().get()
        val image = activity.findViewById<View>(R.id.crop_image)
        activity.findViewById<View>(R.id.crop_rotate).performClick()
        activity.findViewById<View>(R.id.crop_flip).performClick()
        // The size is read after layout, and touches are given as fractions of it.
        val w = image.width.toFloat()
        val h = image.height.toFloat()
        touch(image, MotionEvent.ACTION_DOWN, w * 0.75f, h * 0.5f)
        // The drag ends above and to the left of where it began, yet the checked rect still has
        // left < right and top < bottom.
        touch(image, MotionEvent.ACTION_UP, w * 0.25f, h * 0.1f)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.crop_frame).visibility)
        // One click on the rotate control turns the view by 90 degrees.
        assertEquals(90f, image.rotation)
        activity.findViewById<View>(R.id.crop_done).performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent.getParcelableArrayExtra(CropNRotateModel.TAG)!!
        val crop = (result[0] as CropNRotateModel).cropNRotate
        assertEquals(90, crop.rotateDegrees)
        // One click on the flip control records flip as 1.
        assertEquals(1, crop.flip)
        val r = crop.cropRect
        assertArrayEquals(floatArrayOf(0.25f, 0.1f, 0.75f, 0.5f), floatArrayOf(r.left, r.top, r.right, r.bottom), 0.01f)
    }

    @Test
    fun aTapAfterADragKeepsTheCrop() {
        val model = CropNRotateModel(ImageUriPair(Uri.fromFile(photo()), null, null, null))
        val intent = CropNRotateActivity.createCropIntent(context, 1.0, template, 1, arrayOf(model), true)
        val activity = Robolectric.buildActivity(CropNRotateActivity::class.java, intent).setup().visible().get()
        val image = activity.findViewById<View>(R.id.crop_image)
        val w = image.width.toFloat()
        val h = image.height.toFloat()
        touch(image, MotionEvent.ACTION_DOWN, w * 0.75f, h * 0.5f)
        touch(image, MotionEvent.ACTION_UP, w * 0.25f, h * 0.1f)
        // A down and up at the same point form a tap, which must not replace the crop made by the
        // drag.
        touch(image, MotionEvent.ACTION_DOWN, w * 0.5f, h * 0.5f)
        touch(image, MotionEvent.ACTION_UP, w * 0.5f, h * 0.5f)
        activity.findViewById<View>(R.id.crop_done).performClick()

        val result = shadowOf(activity).resultIntent.getParcelableArrayExtra(CropNRotateModel.TAG)!!
        val r = (result[0] as CropNRotateModel).cropNRotate.cropRect
        assertArrayEquals(floatArrayOf(0.25f, 0.1f, 0.75f, 0.5f), floatArrayOf(r.left, r.top, r.right, r.bottom), 0.01f)
    }

    @Test
    fun recreatingKeepsTheCropsAndThePhotoReached() {
        val models = Array(2) { CropNRotateModel(ImageUriPair(Uri.fromFile(photo()), null, null, null)) }
        // The count 2 matches the two models passed in.
        val intent = CropNRotateActivity.createCropIntent(context, 1.0, template, 2, models, true)
        val controller = Robolectric.buildActivity(CropNRotateActivity::class.java, intent).setup().visible()
        var activity = controller.get()
        val image = activity.findViewById<View>(R.id.crop_image)
        val w = image.width.toFloat()
        val h = image.height.toFloat()
        touch(image, MotionEvent.ACTION_DOWN, w * 0.75f, h * 0.5f)
        touch(image, MotionEvent.ACTION_UP, w * 0.25f, h * 0.1f)
        // Done on the first photo keeps its crop. The activity is then recreated before the second
        // done.
        activity.findViewById<View>(R.id.crop_done).performClick()

        // recreate() destroys the activity and builds a new one from saved state. The old activity
        // reference is replaced, because the views read earlier belong to the destroyed instance.
        activity = controller.recreate().get()
        // After recreation, done on the remaining photo ends the activity. The first model still
        // carries the crop made before.
        activity.findViewById<View>(R.id.crop_done).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent.getParcelableArrayExtra(CropNRotateModel.TAG)!!
        val r = (result[0] as CropNRotateModel).cropNRotate.cropRect
        assertArrayEquals(floatArrayOf(0.25f, 0.1f, 0.75f, 0.5f), floatArrayOf(r.left, r.top, r.right, r.bottom), 0.01f)
    }

    @Test
    fun doneGoesOnToProcessingByUploadingThePhoto() {
        val file = photo()
        val model = CropNRotateModel(ImageUriPair(Uri.fromFile(file), null, null, null))
        // Unlike createCropIntent in the other tests, this intent makes done finish the activity
        // and hand the photo on for processing.
        val intent = CropNRotateActivity.newIntent(context, 1.0, template, 1, arrayOf(model))
        val activity = Robolectric.buildActivity(CropNRotateActivity::class.java, intent).setup().get()
        // as on a phone, an activity the manifest lacks can't be started
        shadowOf(context).checkActivities(true)
        activity.findViewById<View>(R.id.crop_done).performClick()
        assertTrue(activity.isFinishing)

        // Keeps only upload requests to the processing host, and is read again on every poll.
        fun uploads() = server.received().filter { it.host == ProcessingHost.NAME && it.path == "/upload" }
        waitFor("the upload") { uploads().isNotEmpty() }
        // The uploaded body equals the file's bytes, so the photo is sent unchanged.
        assertArrayEquals(file.readBytes(), uploads().single().body)
        // Runs the work still queued on the main thread before the test ends.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
