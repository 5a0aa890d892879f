/*
 * Robolectric tests that drive the portrait photo chooser and check which screen it opens next and
 * with what data. Before each test, start() clears the upload cache, the recent-image table and
 * the fake media rows, then installs two 4×4 PNGs behind a fake media content provider, so the
 * chooser always lists exactly two device images. pick() opens the chooser, waits for the preview
 * and the image list, lays the list out and taps one position. Each test then reads the intent the
 * chooser started, or the result it returned, through Robolectric shadows. composition() syncs an
 * edited config and posts a composition on the local social host, which opens the chooser in
 * composition mode for the like and info tests.
 */
package com.norvenia.photolab.activities

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore.Images.Media
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.informe.halloween.R
import com.norvenia.photolab.activities.portrait.NewPhotoChooserActivityPortrait
import com.norvenia.photolab.client.CompositionAPI
import com.norvenia.photolab.client.RestClient
import com.norvenia.photolab.client.UserToken
import com.norvenia.photolab.community.Social
import com.norvenia.photolab.community.waitFor
import com.norvenia.photolab.db.RecentImageSource
import com.norvenia.photolab.fragments.InfoDialogFragment
import com.norvenia.photolab.fragments.PhotoChooserPagerFragment
import com.norvenia.photolab.fragments.PhotoChooserPagerFragmentTest
import com.norvenia.photolab.models.CompositionModel
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.ImageUriPair
import com.norvenia.photolab.models.SocialProvider
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.services.CacheAndUpload
import com.norvenia.photolab.services.OpeProcessor
import com.norvenia.photolab.sync.SyncConfigService
import com.norvenia.photolab.utils.PermissionHelper
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import localserver.ConfigHost
import localserver.ImageSearchHost
import localserver.LocalServer
import localserver.ProcessingHost
import localserver.SocialApiHost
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
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class NewPhotoChooserActivityTest {

    /**
     * A getter rather than a stored value, so each read returns the application Robolectric has
     * set up for the current test.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    @get:Rule
    val social = Social()
    /**
     * Read through the rule on each access, so it is always the server the Social rule set up for
     * this test.
     */
    private val server get() = social.server
    private lateinit var template: TemplateModel

    /**
     * Encodes a blank 4×4 ARGB bitmap as a lossless PNG into filesDir under the given name and
     * returns the file; calling it again with the same name overwrites the file.
     */
    private fun png(name: String) = File(context.filesDir, name).apply {
        outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Builds the media content URI for a row id; the same ids are used for the fake rows and the
     * stream suppliers in start().
     */
    private fun uri(id: Long) = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, id)

    @Before
    fun start() {
        // The preview URL is a local file URI, so the large preview can load without any network
        // request.
        template = TemplateModel(7, "fx7", 1, "Fx", Uri.fromFile(png("preview.png")).toString(), null, null, null, 1f, 1f, null, 0)
        CacheAndUpload.instance = null
        RecentImageSource.getInstance(context).dbHelper.writableDatabase.delete("recent", null, null)
        PhotoChooserPagerFragmentTest.rows.clear()
        // Row i gets DATE_MODIFIED 100 − i, so id 1 has 99 and id 2 has 98; with newest first,
        // position 0 is uri(1) and position 1 is uri(2), which is what the first test relies on.
        for (i in 1..2L) {
            val file = png("img$i.png")
            PhotoChooserPagerFragmentTest.rows += mapOf(Media._ID to i, Media.DATE_MODIFIED to 100L - i,
                Media.BUCKET_ID to "1", Media.BUCKET_DISPLAY_NAME to "Camera")
            // Opening a row's content URI streams that row's PNG file through the shadow content
            // resolver.
            shadowOf(context.contentResolver).registerInputStreamSupplier(uri(i)) { file.inputStream() }
        }
        // Registered under the "media" authority, so the chooser's MediaStore queries reach the
        // fake rows.
        Robolectric.setupContentProvider(PhotoChooserPagerFragmentTest.MediaProvider::class.java, "media")
        // With storage permission already granted, the chooser lists device images instead of
        // asking for access.
        shadowOf(context).grantPermissions(PermissionHelper.STORAGE_PERMISSION)
    }

    /**
     * Returns once one image has been tapped; the caller reads the next started activity to see
     * where that tap led.
     */
    private fun pick(intent: Intent, position: Int): NewPhotoChooserActivity {
        val chooser = Robolectric.buildActivity(NewPhotoChooserActivityPortrait::class.java, intent).setup().visible().get()
        waitFor("the preview") { chooser.findViewById<ImageView>(R.id.preview_large).drawable != null }
        val pager = chooser.getPagerFragment()!!
        waitFor("the device's images") { pager.list.adapter?.itemCount == 2 }
        // Measuring and laying the list out at 300×900 binds its view holders; without this,
        // findViewHolderForAdapterPosition returns null and the `!!` throws.
        pager.list.measure(0, 0)
        pager.list.layout(0, 0, 300, 900)
        pager.list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        return chooser
    }

    @Test
    fun opensForTheEffectListsTheImagesAndAPickGoesOnToCrop() {
        // Position 1 is the older image, id 2, so the crop model must carry uri(2).
        val chooser = pick(NewPhotoChooserActivity.createIntent(context, template), 1)
        // nextStartedActivity removes the intent from the shadow's queue, so a second read would
        // return a different intent or null.
        val crop = shadowOf(chooser).nextStartedActivity
        assertEquals(CropNRotateActivity::class.java.name, crop.component!!.className)
        val model = crop.getParcelableArrayExtra(CropNRotateModel.TAG)!!.single() as CropNRotateModel
        assertEquals(uri(2), model.uriPair.source.uri)
    }

    /**
     * Native graphics mode gives real pixel data, which the placeholder-color checks below depend
     * on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aWebSearchImageGoesOnToCropAndTheProcessingScreenAndIsProcessedWithItsPixels() {
        // The legacy id "sunset_sky" selects the tag list the image search host keeps for this
        // effect.
        val sky = TemplateModel(9, "sunset_sky", 1, "Sky", template.previewUrl, null, null, null, 1f, 1f, null, 0)
        val chooser = Robolectric.buildActivity(NewPhotoChooserActivityPortrait::class.java,
            NewPhotoChooserActivity.createIntent(context, sky)).setup().visible().get()
        val pager = chooser.getPagerFragment()!!
        pager.tabs.getTabAt(PhotoChooserPagerFragment.TAB_SEARCH)!!.select()
        val tags = chooser.findViewById<RecyclerView>(R.id.photo_chooser_tags)
        waitFor("the effect's tags") { tags.adapter?.itemCount == ImageSearchHost.TAGS["sunset_sky"]!!.size }
        tags.measure(0, 0)
        tags.layout(0, 0, 2000, 100)
        // Taps the fourth tag; the next wait expects this tag's search to return the 40 images of
        // "sky".
        tags.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        waitFor("the images of \"sky\"") { pager.list.adapter?.itemCount == 40 }
        pager.list.measure(0, 0)
        pager.list.layout(0, 0, 300, 900)
        pager.list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()

        val crop = Robolectric.buildActivity(CropNRotateActivity::class.java, shadowOf(chooser).nextStartedActivity).setup().get()
        // The local server renders each search image as a solid placeholder color derived from its
        // URL, so this color identifies image 2 of "sky" in every later screen.
        val color = LocalServer.placeholderColor(ImageSearchHost.imageUrl("sky", 2))
        // Compares the top-left pixel, because the crop screen may decode the image asynchronously
        // after setup.
        waitFor("the photo to crop") { (crop.image.drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0) == color }
        crop.findViewById<View>(R.id.crop_done).performClick()
        val result = Robolectric.buildActivity(ResultActivity::class.java, shadowOf(crop).nextStartedActivity).setup().get()
        val original = result.findViewById<ImageView>(R.id.original_image)
        waitFor("the photo on the processing screen") { (original.drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0) == color }

        // A local function, so every call filters the server's requests received so far rather
        // than a snapshot.
        fun uploads() = server.received().filter { it.host == ProcessingHost.NAME && it.path == "/upload" }
        waitFor("the upload") { uploads().isNotEmpty() }
        // Decodes the uploaded body with the JVM's ImageIO and compares its top-left RGB with the
        // placeholder color, showing that the picked image's own pixels were sent for processing.
        assertEquals(color, ImageIO.read(uploads().single().body.inputStream()).getRGB(0, 0))
        result.finish()
        // the session's events reach the main looper before the next test
        OpeProcessor.getInstance(context).job?.let { runBlocking { it.cancelAndJoin() } }
        // Runs whatever the cancelled job left queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun withCropModelsTheCropResultGoesBackToTheCaller() {
        // Passing crop models in the launch intent makes the chooser return the crop result to its
        // caller instead of moving on.
        val intent = NewPhotoChooserActivity.createIntent(context, template)
            .putExtra(CropNRotateModel.TAG, arrayOf(CropNRotateModel(ImageUriPair(uri(9), null, null, null))))
        val chooser = pick(intent, 0)
        val crop = shadowOf(chooser).nextStartedActivityForResult
        // The chooser starts crop for a result; the test pins the request code it uses.
        assertEquals(7684, crop.requestCode)
        val result = Intent().putExtra(CropNRotateModel.TAG, arrayOf(CropNRotateModel(ImageUriPair(uri(2), null, null, null))))
        // Delivers the crop screen's result to the chooser as if crop had finished with uri(2).
        shadowOf(chooser).receiveResult(crop.intent, Activity.RESULT_OK, result)
        // The chooser finishes and passes the crop screen's models back as its own result.
        assertTrue(chooser.isFinishing)
        val back = shadowOf(chooser).resultIntent.getParcelableArrayExtra(CropNRotateModel.TAG)!!.single() as CropNRotateModel
        assertEquals(uri(2), back.uriPair.source.uri)
    }

    /** The chooser of a composition that user 11 posted with the effect, as the feed gives it (joined with its preview and effect). */
    private fun composition(): Pair<SocialApiHost.Doc, NewPhotoChooserActivity> {
        val config = server.host<ConfigHost>(ConfigHost.NAME)
        // Adds "allow_comments" to the catalog by replacing a literal; if that text is not found,
        // replace returns the catalog unchanged and the flag is not added.
        config.catalog = config.catalog.replace("\"confirm_exit\": true,", "\"confirm_exit\": true, \"allow_comments\": true,")
        // The sync must succeed so the edited config applies before the chooser opens.
        assertTrue(SyncConfigService.sync(context))
        val doc = server.host<SocialApiHost>(SocialApiHost.NAME).post(11, 7, null, Uri.fromFile(png("result.png")).toString(), null)
        RestClient.tokenChanged()
        val apiDoc = RestClient.getClient(context).fetchDoc(doc.id).execute().body()!!
        apiDoc.contentPreview = CompositionAPI.ContentPreview().apply { url = template.previewUrl }
        apiDoc.setTemplateModels(listOf(apiDoc.getCompositionStep(apiDoc.steps[0], template)))
        val model = CompositionModel(context, apiDoc, "test")
        // Returns the server's document together with the chooser opened for the composition built
        // from it.
        return doc to Robolectric.buildActivity(NewPhotoChooserActivityPortrait::class.java, NewPhotoChooserActivity.createIntent(context, model)).setup().visible().get()
    }

    @Test
    fun aLikeAfterSignInReachesTheServerAndShowsOnTheButton() {
        // This local val hides the class-level Social rule of the same name within this test.
        val social = server.host<SocialApiHost>(SocialApiHost.NAME)
        val (doc, chooser) = composition()
        // The like button appears only after the composition has loaded, hence the wait.
        waitFor("the like button") { chooser.likeButton?.isShown == true }

        // Nobody is signed in yet, so the tap starts the login screen for a result.
        chooser.likeButton!!.performClick()
        val login = shadowOf(chooser).nextStartedActivityForResult
        // Pins the request code the chooser uses for login.
        assertEquals(51735, login.requestCode)
        // signed in, the login screen answers with its launch extras and the like is replayed
        UserToken.set(context, social.signIn(4), SocialProvider.Facebook)
        shadowOf(chooser).receiveResult(login.intent, Activity.RESULT_OK, login.intent)

        waitFor("the like") { chooser.likeButton!!.isChecked }
        // Exactly one like, from user 4, the account signed in just before the result was
        // delivered.
        assertEquals(setOf(4), social.likes(doc.id))
        // The button's label shows the new like count.
        assertEquals("1", chooser.likeButton!!.text.toString())
    }

    @Test
    fun theOwnersInfoItemShowsTheEffectOfTheComposition() {
        // Signed in as user 11, the composition's author, so the owner-only info item becomes
        // visible.
        UserToken.set(context, server.host<SocialApiHost>(SocialApiHost.NAME).signIn(11), SocialProvider.Facebook)
        val (doc, chooser) = composition()
        val menu = chooser.getToolbarMenu()!!
        // Menu visibility is updated after the composition loads, so the test waits for it.
        waitFor("the owner's info item") { menu.findItem(R.id.info)?.isVisible == true }

        assertTrue(menu.performIdentifierAction(R.id.info, 0))
        waitFor("the info dialog") { chooser.supportFragmentManager.findFragmentByTag(InfoDialogFragment.TAG) != null }
        val info = chooser.supportFragmentManager.findFragmentByTag(InfoDialogFragment.TAG)!!.requireArguments()
        // The dialog receives the effect used in the composition, identified by legacy id "fx7"
        // from start().
        assertEquals("fx7", info.getParcelable<TemplateModel>(TemplateModel.EXTRA)!!.legacyId)
        assertEquals(doc.id, info.getLong("parent_composition_id"))
    }

    @Test
    fun inCameraModeAShotGoesStraightToTheResultScreen() {
        // With a camera feature and camera permission, the camera-mode chooser can enable its
        // shutter control.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        val chooser = Robolectric.buildActivity(NewPhotoChooserActivityPortrait::class.java,
            NewPhotoChooserActivity.createIntentWithCamera(context, template, true)).setup().visible().get()
        waitFor("the camera") { chooser.findViewById<View>(R.id.control_make_photo)?.isEnabled == true }

        chooser.findViewById<View>(R.id.control_make_photo).performClick()

        // The result screen starts asynchronously after the shot, so the test peeks until an
        // intent is queued.
        waitFor("the result screen") { shadowOf(chooser).peekNextStartedActivity() != null }
        val result = shadowOf(chooser).nextStartedActivity
        assertEquals(ResultActivity::class.java.name, result.component!!.className)
        // A camera shot skips crop: the result screen is started directly with the effect that
        // opened the chooser.
        assertEquals(template.legacyId, result.getParcelableExtra<TemplateModel>(TemplateModel.EXTRA)!!.legacyId)
    }
}

