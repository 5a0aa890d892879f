/*
 * Tests native sharing requested by web page callbacks, and the share screen, under Robolectric.
 * page() builds a bare activity with a JsController and a NativeShareProcessor whose error
 * callback collects messages into failures. Answers to the page are checked as scripts queued in
 * js.pendingScripts. Images come from the local sticker host. Saved results are counted in public
 * Pictures.
 */
package com.norvenia.photolab.utils.web

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.os.Looper
import com.norvenia.photolab.activities.BaseActivity
import com.norvenia.photolab.activities.portrait.WebShareActivityPortrait
import com.norvenia.photolab.community.Social
import com.norvenia.photolab.community.waitFor
import com.norvenia.photolab.models.WebShareData
import com.norvenia.photolab.models.WebShareIgData
import com.norvenia.photolab.models.WebShareSnapchatData
import com.norvenia.photolab.utils.PermissionHelper
import com.norvenia.photolab.utils.web.processors.NativeShareProcessor
import localserver.StickerHost
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WebShareTest {

    /**
     * A minimal BaseActivity to host the processor.
     */
    class Page : BaseActivity()

    @get:Rule
    val social = Social()
    private val server get() = social.server
    private val image = StickerHost.fileUrl("Cats/1.png")
    /**
     * Collects the messages passed to the processor's error callback.
     */
    private val failures = ArrayList<String>()
    private val pictures get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)

    @Before
    fun start() {
        // Storage permission is granted up front, so saving does not stop for a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionHelper.STORAGE_PERMISSION)
    }

    private fun page(): Triple<Page, NativeShareProcessor, JsController> {
        // The JsController and processor are built on the created activity before it is started
        // and resumed.
        val controller = Robolectric.buildActivity(Page::class.java).create()
        val page = controller.get()
        val js = JsController(page, "page", null, null)
        val processor = NativeShareProcessor(page, { _, _, msg, _ -> failures += msg }, js)
        controller.start().resume()
        return Triple(page, processor, js)
    }

    /**
     * Registers a fake activity with an ACTION_SEND filter for the MIME type, so the shadow
     * package manager resolves share intents to it.
     */
    private fun installApp(pkg: String, type: String) {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val component = ComponentName(pkg, "$pkg.Share")
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_SEND).apply { addDataType(type) })
    }

    @Test
    fun pageSavesTheResultIntoPicturesAndHearsOfIt() {
        val (_, processor, js) = page()
        // Provider 0 with an image URL leads to a file saved into Pictures and an answer to done.
        WebActionUriParser.processString("callback:nativeShare?func=done&imageUrl=$image&providers=[0]", processor)
        // The download is asynchronous, so the test polls for the answer.
        waitFor("the answer") { js.pendingScripts.isNotEmpty() }
        assertEquals(listOf("done({\"result\":1})"), js.pendingScripts)
        assertEquals(1, pictures.listFiles()!!.size)
    }

    @Test
    fun theUrlAloneGoesToTheOneAppAndTikTokTakesOnlyAVideoItHas() {
        installApp("com.example.chat", "text/plain")
        val (page, processor, js) = page()
        // A URL with no image is sent as EXTRA_TEXT straight to the one installed app that takes
        // text/plain.
        WebActionUriParser.processString("callback:nativeShare?func=done&url=https://page.example/a&providers=[11]", processor)
        val sent = shadowOf(page).nextStartedActivity
        assertEquals("com.example.chat", sent.component!!.packageName)
        assertEquals("https://page.example/a", sent.getStringExtra(Intent.EXTRA_TEXT))
        // The page is answered with result 1.
        assertEquals(listOf("done({\"result\":1})"), js.pendingScripts)

        // Provider 12 with an image is refused through the error callback.
        WebActionUriParser.processString("callback:nativeShare?func=done&imageUrl=$image&providers=[12]", processor)
        assertEquals(listOf("provider TikTok should be used only with video sharing"), failures)
        // With a video URL, provider 12 is not refused, and done is answered with result 0.
        WebActionUriParser.processString("callback:nativeShare?func=done&imageUrl=https://page.example/v.mp4&providers=[12]", processor)
        assertEquals("done({\"result\":0})", js.pendingScripts.last())
    }

    @Test
    fun severalProvidersOpenTheShareScreenWhichAutoSavesAndAnswersOk() {
        // Asks for providers 0 and 11 with an image and a hashtag. The flag arguments are passed
        // as they stand.
        val data = WebShareData(null, Uri.parse(image), intArrayOf(0, 11), "#t", false, true, true,
            WebShareIgData(true, null), WebShareSnapchatData(null, null, null, null, null, null, null, null))
        val intent = Intent(RuntimeEnvironment.getApplication(), WebShareActivityPortrait::class.java)
            .putExtra("session_id", 1.0).putExtra(WebShareData.EXTRA, data)
        val screen = Robolectric.buildActivity(WebShareActivityPortrait::class.java, intent).setup().get()
        // Advances the main looper one second so delayed tasks of the screen run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The screen finishes once its auto-save is done.
        waitFor("the auto-save") { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(1, pictures.listFiles()!!.size)
    }
}
