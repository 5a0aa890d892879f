/*
 * Robolectric tests of the web photo chooser. A fake media provider serves one gallery row, and
 * its content URI streams a 4x4 PNG written in setup. Each test picks that photo, or backs into
 * the camera, and checks the CropNRotateModel array the screen returns. With crop, the crop
 * screen's result is passed straight back. Without crop, the photo is uploaded to the local
 * processing host and comes back with its remote URI. Setup clears the upload singleton and the
 * shared media rows, so each test starts empty.
 */
package com.norvenia.photolab.activities

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.provider.MediaStore.Images.Media
import com.informe.halloween.R
import com.norvenia.photolab.activities.portrait.WebPhotoChooserActivityPortrait
import com.norvenia.photolab.community.Social
import com.norvenia.photolab.fragments.ConstructorPhotoChooserFragment
import com.norvenia.photolab.fragments.PhotoChooserPagerFragmentTest
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.ImageUriPair
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.services.CacheAndUpload
import com.norvenia.photolab.utils.PermissionHelper
import java.io.File
import localserver.ProcessingHost
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.norvenia.photolab.community.waitFor

@RunWith(RobolectricTestRunner::class)
class WebPhotoChooserActivityTest {

    private val context get() = RuntimeEnvironment.getApplication()
    @get:Rule
    val social = Social()
    private val server get() = social.server
    private lateinit var photo: File
    /**
     * Content URI for media id 1, the same id as the single row added in setup.
     */
    private val uri = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, 1)
    private val template = TemplateModel(7, "fx7", 1, "Fx", null, null, null, null, 1f, 1f, null, 0)

    @Before
    fun start() {
        // Clears the static upload instance so it is built fresh for the local server of this
        // test.
        CacheAndUpload.instance = null
        shadowOf(context).grantPermissions(PermissionHelper.STORAGE_PERMISSION)
        photo = File(context.filesDir, "w.png")
        photo.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        PhotoChooserPagerFragmentTest.rows.clear()
        // A single row in the shared row list of the test media provider makes the gallery show
        // exactly one photo.
        PhotoChooserPagerFragmentTest.rows += mapOf(Media._ID to 1L, Media.DATE_MODIFIED to 1L, Media.BUCKET_ID to "1", Media.BUCKET_DISPLAY_NAME to "A")
        // Opening the media URI streams the PNG file, which is what the upload test compares byte
        // for byte.
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { photo.inputStream() }
        Robolectric.setupContentProvider(PhotoChooserPagerFragmentTest.MediaProvider::class.java, "media")
    }

    private fun pickThePhoto(showCrop: Boolean): WebPhotoChooserActivity {
        // The fourth flag is the crop switch under test; the other flags stay false here.
        val intent = WebPhotoChooserActivity.createPhotoChooserIntent(context, template, false, showCrop, false, false)
        val activity = Robolectric.buildActivity(WebPhotoChooserActivityPortrait::class.java, intent).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        val pager = (activity.supportFragmentManager.findFragmentById(R.id.content_frame) as ConstructorPhotoChooserFragment).getPagerFragment()!!
        // The gallery loads asynchronously, so the test waits for the adapter to have an item
        // before it lays out the list.
        waitFor { pager.list.adapter!!.itemCount > 0 }
        pager.list.measure(0, 0)
        // Layout makes the RecyclerView create the holder for position 0; without it,
        // findViewHolderForAdapterPosition returns null.
        pager.list.layout(0, 0, 300, 900)
        pager.list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        return activity
    }

    private fun returned(activity: Activity): CropNRotateModel {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The result must hold exactly one model, the one for the picked photo.
        return shadowOf(activity).resultIntent.getParcelableArrayExtra(CropNRotateModel.TAG)!!.single() as CropNRotateModel
    }

    @Test
    fun aPhotoGoesThroughCropAndTheCroppedModelsReturn() {
        val activity = pickThePhoto(true)
        val crop = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CropNRotateActivity::class.java.name, crop.intent.component!!.className)
        // The crop screen is started for a result with request code 7684.
        assertEquals(7684, crop.requestCode)
        val cropped = crop.intent.getParcelableArrayExtra(CropNRotateModel.TAG)!!.map { it as CropNRotateModel }
        // Changing the rotation to 180 shows that the returned model is the one from the crop
        // result, not the one sent out.
        cropped.single().cropNRotate.rotateDegrees = 180
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra(CropNRotateModel.TAG, cropped.toTypedArray()))
        assertEquals(180, returned(activity).cropNRotate.rotateDegrees)
        assertEquals(uri, returned(activity).uriPair.source.uri)
    }

    @Test
    fun withoutCropThePhotoIsUploadedAndReturnsWithItsCopy() {
        val activity = pickThePhoto(false)
        waitFor { activity.isFinishing }
        // The remote URI is the first file stored on the processing host, at files/0.
        assertEquals("https://processing.example/files/0", returned(activity).uriPair.remote.toString())
        assertArrayEquals(photo.readBytes(), server.host<ProcessingHost>(ProcessingHost.NAME).files.single())
    }

    @Test
    fun withTheCameraBackOpensItAndItsPhotoReturns() {
        val intent = WebPhotoChooserActivity.createPhotoChooserIntent(context, template, false, false, true, false)
        val activity = Robolectric.buildActivity(WebPhotoChooserActivityPortrait::class.java, intent).setup().get()
        // With the camera flag set, back opens the camera screen for a result, with request code
        // 7628.
        activity.onBackPressed()
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(WebPortraitCameraActivity::class.java.name to 7628, camera.intent.component!!.className to camera.requestCode)
        val shot = CropNRotateModel(ImageUriPair(uri, null, null, null))
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra(CropNRotateModel.TAG, arrayOf(shot)))
        assertEquals(uri, returned(activity).uriPair.source.uri)
    }
}
