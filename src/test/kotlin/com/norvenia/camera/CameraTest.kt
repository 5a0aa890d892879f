/*
 * These Robolectric tests drive the portrait camera activity from start to finish. Each test
 * builds the activity through camera(), which grants permissions, builds the launch intent from a
 * fixed template and runs the main looper until idle. The test then clicks views, sends keys and
 * checks the activity result, toasts or the requests recorded by the Social rule's server. start()
 * marks the device as having a camera before every test, and stop() tears down whatever activity
 * camera() last stored. Preview colours are compared with ProcessCameraProvider's colour
 * constants, both on screen and in the pixels of the decoded photo.
 */
package com.norvenia.camera

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.camera.lifecycle.ProcessCameraProvider
import com.informe.halloween.R
import com.norvenia.camera.fragment.CameraPhotoChooserFragment
import com.norvenia.photolab.activities.WebPortraitCameraActivity
import com.norvenia.photolab.activities.portrait.WebPhotoChooserActivityPortrait
import com.norvenia.photolab.community.Social
import com.norvenia.photolab.community.waitFor
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.ImageUriPair
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.models.config.Settings
import java.io.File
import localserver.LocalServer
import localserver.ProcessingHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.android.controller.ActivityController
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraTest {

    /**
     * A getter, so the application is read again on each use.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    @get:Rule
    val social = Social()
    private val server get() = social.server
    /**
     * Set by camera(). It stays null when a test never builds an activity, and stop() then has
     * nothing to tear down.
     */
    private var controller: ActivityController<WebPortraitCameraActivity>? = null
    private val template = TemplateModel(7, "fx7", 1, "Fx", null, null, null, null, 1f, 1f, null, 0)

    @Before
    fun start() {
        // Runs before camera() builds the activity, so the activity sees a camera.
        // withoutACameraTheGalleryPagesShow turns the feature off again before building.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
    }

    @After
    fun stop() {
        // The ?. chain skips teardown when no activity was built, and otherwise takes the activity
        // through pause, stop and destroy in lifecycle order.
        controller?.pause()?.stop()?.destroy()
    }

    /**
     * Narrows the shared waitFor to a generic label and a 5000 limit, so tests can pass only the
     * condition.
     */
    private fun waitFor(condition: () -> Boolean) = waitFor("condition", 5000, condition)

    /**
     * granted decides whether camera and storage permissions exist before creation, and
     * startedFromGallery is passed unchanged into the launch intent.
     */
    private fun camera(granted: Boolean = true, startedFromGallery: Boolean = false): WebPortraitCameraActivity {
        if (granted) shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val intent = WebPortraitCameraActivity.createCameraIntent(context, template, false, startedFromGallery)
        // setup() carries the activity through creation and resume before it is made visible, so
        // its views exist when the test reads them.
        val controller = Robolectric.buildActivity(WebPortraitCameraActivity::class.java, intent).setup().visible()
        // Kept so stop() can tear down this activity after the test.
        this.controller = controller
        // Runs the work the activity posted to the main thread, such as binding the preview,
        // before the test checks any colour.
        shadowOf(Looper.getMainLooper()).idle()
        return controller.get()
    }

    /**
     * Works only when previewView's background is a ColorDrawable; any other background throws on
     * the cast.
     */
    private fun previewColor(activity: Activity) = (activity.findViewById<View>(R.id.previewView).background as ColorDrawable).color

    /**
     * Passes when red, green and blue each differ by less than 8, and alpha is ignored. For
     * example, an expected red of 200 accepts 193 to 207. On failure the message shows the actual
     * colour as eight hex digits.
     */
    private fun assertColor(expected: Int, actual: Int) =
        assertTrue("%08x".format(actual), listOf(Color::red, Color::green, Color::blue).all { abs(it(expected) - it(actual)) < 8 })

    /**
     * Reads the flash mode the camera fragment stored under its TAG preferences. It returns -1
     * when nothing has been stored yet.
     */
    private fun flashPref() = context.getSharedPreferences(CameraFragment.TAG, Context.MODE_PRIVATE).getInt("flash_mode", -1)

    @Test
    fun shutterKeyTakesAPhotoWithTheChosenLensAndReturnsItUploaded() {
        val activity = camera()
        // The front lens comes first, and its flash control starts disabled.
        assertEquals(ProcessCameraProvider.FRONT_COLOR, previewColor(activity))
        val flash = activity.findViewById<View>(R.id.control_flash)
        assertTrue(!flash.isEnabled)
        // Switching to the back lens changes the preview colour and enables the flash control.
        activity.findViewById<View>(R.id.control_switch).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ProcessCameraProvider.BACK_COLOR, previewColor(activity))
        assertTrue(flash.isEnabled)
        // Each element is the mode stored right after one click, so [2, 3, 0] shows the cycle
        // wrapping from 3 back to 0.
        val modes = (1..3).map { flash.performClick(); flashPref() }
        assertEquals(listOf(2, 3, 0), modes)

        // Volume down is passed straight to onKeyDown and works as the shutter.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        // Capture and upload finish asynchronously, so the test polls until the activity closes
        // itself.
        waitFor { activity.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // single() fails unless the result carries exactly one CropNRotateModel.
        val model = shadowOf(activity).resultIntent.getParcelableArrayExtra(CropNRotateModel.TAG)!!.single() as CropNRotateModel
        val photo = File(model.uriPair.source.uri.path!!)
        // The photo saved on disk keeps the back lens's preview colour.
        assertColor(ProcessCameraProvider.BACK_COLOR, BitmapFactory.decodeFile(photo.path).getPixel(5, 5))
        // Exactly one upload to the processing host must have been recorded, and its body is
        // decoded as an image.
        val uploaded = server.received().single { it.host == ProcessingHost.NAME && it.path == "/upload" }.body
        assertColor(ProcessCameraProvider.BACK_COLOR, BitmapFactory.decodeByteArray(uploaded, 0, uploaded.size).getPixel(5, 5))
    }

    @Test
    fun aFailedUploadKeepsTheCameraOpenWithAnError() {
        val activity = camera()
        // Set after the activity is built, so only the upload made by the following click is sent
        // to this local address and fails.
        System.setProperty(LocalServer.PROPERTY, "http://127.0.0.1:1")
        activity.findViewById<View>(R.id.control_make_photo).performClick()
        // The error toast arrives asynchronously after the failed upload.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(context.getString(R.string.upload_error), ShadowToast.getTextOfLatestToast())
        assertTrue(!activity.isFinishing)
        // After the failure the shutter is enabled again, so the user can retry.
        assertTrue(activity.findViewById<View>(R.id.control_make_photo).isEnabled)
    }

    @Test
    fun whenNoPhotoFileCanBeMadeTheShutterStaysUsable() {
        val activity = camera()
        // Falls back to a folder under filesDir when no external files directory is available.
        val pictures = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: File(context.filesDir, Environment.DIRECTORY_PICTURES)
        pictures.deleteRecursively()
        // Replaces the pictures directory with an empty file of the same name, so no photo file
        // can be created inside it.
        pictures.writeText("")
        activity.findViewById<View>(R.id.control_make_photo).performClick()
        // Runs the click's main-thread work, so the toast is shown before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(context.getString(R.string.error_local_file_not_created), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.findViewById<View>(R.id.control_make_photo).isEnabled)
    }

    @Test
    fun withoutPermissionTheButtonAsksForTheCamera() {
        // No permissions are granted, so the activity shows its permission prompt instead of the
        // shutter and offers the gallery control meant for that state.
        val activity = camera(granted = false)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.permission_camera).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.control_make_photo).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.gallery_control_no_perms).visibility)

        activity.findViewById<View>(R.id.permission_camera_button).performClick()
        // Robolectric records the last permission request, and it must include CAMERA.
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.CAMERA))
    }

    @Test
    fun withoutACameraTheGalleryPagesShow() {
        // Overrides the camera feature that start() set, and must run before camera() builds the
        // activity.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false)
        val activity = camera()
        val gallery = activity.supportFragmentManager.findFragmentByTag(CameraPhotoChooserFragment.TAG)
        // The !! calls fail when the chooser fragment is missing or has no view yet.
        assertNotNull(gallery!!.view!!.findViewById(R.id.photo_chooser_list))
    }

    @Test
    fun galleryControlOpensTheWebChooserAndReturnsItsPhotos() {
        val activity = camera()
        activity.findViewById<View>(R.id.gallery_control).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        // The gallery control starts the web photo chooser for a result, not a plain activity.
        assertEquals(WebPhotoChooserActivityPortrait::class.java.name, started.intent.component!!.className)
        assertEquals(17877, started.requestCode)

        val picked = CropNRotateModel(ImageUriPair(Uri.parse("content://media/external/images/media/3"), null, null, null))
        // Feeds a chooser result back to the activity, which passes the picked models on as its
        // own RESULT_OK result.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(CropNRotateModel.TAG, arrayOf(picked)))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent.getParcelableArrayExtra(CropNRotateModel.TAG)!!
        assertEquals(picked.uriPair.source.uri, (result.single() as CropNRotateModel).uriPair.source.uri)
    }

    @Test
    fun theCameraTutorialShowsItsFirstPage() {
        // An 8×8 PNG in filesDir gives the tutorial a local image that can be loaded through a
        // file URI.
        val image = File(context.filesDir, "tutorial.png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val url = Uri.fromFile(image).toString()
        // The config holds a single tutorial page whose left and right images both point at that
        // file.
        val json = """{"photo_chooser": {"neuro_camera_tutorial": [{"image_left_url": "$url", "image_right_url": "$url",
            "title": "Look ahead", "text_left": "No", "text_right": "Yes", "duration_sec": 1}]}}"""
        // Stores the settings before the activity starts, so the activity reads them on creation.
        Settings.store(context, json, Settings.parse(json))
        val activity = camera()
        try {
            // The title is filled in asynchronously, so the test polls for the configured text.
            waitFor { activity.findViewById<TextView>(R.id.tutorial_title).text.toString() == "Look ahead" }
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tutorial_content).visibility)
            assertEquals("Yes", activity.findViewById<TextView>(R.id.tutorial_hint_yes).text.toString())
        } finally {
            // Stores an empty config again, even when an assertion fails, so later tests in the
            // same process don't see the tutorial.
            Settings.store(context, "{}", Settings.parse("{}"))
        }
    }
}
