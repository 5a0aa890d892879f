/*
 * Robolectric tests of the share screen that opens after a processing result. Each test builds a
 * red JPEG result, opens ShareActivity and taps items in its share row, where item 0 is save and
 * the later items are apps. The tests then check the saved files in the public pictures folder,
 * the download counter in the settings preferences, the intents started and the analytics events
 * that reach the local server. Setup grants storage permission, clears the ad manager and the
 * FileProvider root cache, and teardown restores the default config, so no test's settings reach
 * the next one.
 */
package com.norvenia.photolab.activities

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.informe.halloween.R
import com.norvenia.photolab.adapters.groups.ShareBaseAdapter
import com.norvenia.photolab.ads.AdPreloadManager
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.community.Social
import com.norvenia.photolab.community.waitFor
import com.norvenia.photolab.events.BaseEvent
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.fragments.ResubscribeDialogFragment
import com.norvenia.photolab.models.ImageUriPair
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.models.neuroport.NeuroPortraitStyleModel
import com.norvenia.photolab.utils.AdHelper
import com.norvenia.photolab.utils.PermissionHelper
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import localserver.AnalyticsLogHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareActivityTest {

    @get:Rule
    val social = Social()
    private val context get() = RuntimeEnvironment.getApplication()
    private val pictures get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
    /**
     * Reads the saved-download count from the settings preferences, 0 when it was never written,
     * so a fresh test starts at 0.
     */
    private val counter get() = context.getSharedPreferences(Settings.PREFS_NAME, 0).getInt("download_counter", 0)

    @Before
    fun grant() {
        shadowOf(context).grantPermissions(PermissionHelper.STORAGE_PERMISSION)
        // as on a device, the pictures folder lies in the external storage
        ShadowEnvironment.setExternalStorageDirectory(pictures.parentFile!!.toPath())
        // Clears the static ad manager so that AdHelper.getAdManager builds a new one from the
        // settings stored in the current test.
        AdHelper.adManager = null
        // FileProvider keeps the roots of the first test's folders in a static cache
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun restore() {
        // Writes the bundled default config back, undoing settings that a test stored with
        // Settings.store, such as the post-download rule.
        val json = context.resources.openRawResource(R.raw.default_config).bufferedReader().use { it.readText() }
        Settings.store(context, json, Settings.parse(json))
    }

    /**
     * Writes a 4x2 red JPEG under a nanoTime name, so each call makes a new file, and wraps it as
     * both the result and its single image pair. The default title "My Art #1!" is the one the
     * saved-file name check expects as My_Art_1.
     */
    private fun result(template: TemplateModel = TemplateModel(900, "mono", 1, "My Art #1!", null, null, null, null, 1f, 1f, null, 0)): ProcessingResultEvent {
        val file = File(context.cacheDir, "result${System.nanoTime()}.jpg")
        file.outputStream().use { Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return ProcessingResultEvent(1.0, template, Uri.fromFile(file), arrayListOf(ImageUriPair(Uri.fromFile(file), null, null, null)), 0, null,
            ProcessingResultEvent.Metadata(null, null, null, null, null, null, null))
    }

    private fun open(event: ProcessingResultEvent): ShareActivity {
        // Builds the share intent directly, without the result screen, using the event's own
        // template.
        val intent = ShareActivity.createIntent(context, 1.0, event.template, event, null, null, null, false, null, "result", null, null, "mono")
        return Robolectric.buildActivity(ShareActivity::class.java, intent).setup().get()
    }

    /** Taps the share row's item: 0 is save, then the apps. */
    private fun tap(activity: ShareActivity, position: Int) {
        val list = activity.findViewById<RecyclerView>(R.id.share_apps)
        // Without a measure and layout the RecyclerView has no child views and getChildAt returns
        // null. The 2000-pixel width leaves room for the save item and at least one app.
        list.measure(0, 0); list.layout(0, 0, 2000, 300)
        // The click time is static and shared by every holder, so it is reset before each tap.
        ShareBaseAdapter.ShareItemViewHolder.lastClickTime = 0
        list.getChildAt(position).performClick()
    }

    @Test
    fun saveFromTheResultScreenWritesThePictureOnceAndCounts() {
        val event = result()
        val resultScreen = Robolectric.buildActivity(ResultActivity::class.java,
            ResultActivity.buildIntent(context, 1.0, event.template!!, null, null, false, event)).setup().get()
        resultScreen.findViewById<View>(R.id.share_button).performClick()
        val intent = shadowOf(resultScreen).nextStartedActivity
        val activity = Robolectric.buildActivity(ShareActivity::class.java, intent).setup().get()

        tap(activity, 0)
        // The toast marks the end of the asynchronous save.
        waitFor("the saved picture") { ShadowToast.shownToastCount() == 1 }
        val saved = pictures.listFiles()!!.single()
        // The name is the title with punctuation dropped and spaces turned to underscores,
        // followed by an eight-digit date and a six-digit time.
        assertTrue(saved.name, saved.name.matches(Regex("ArtBot_My_Art_1_\\d{8}_\\d{6}\\.jpg")))
        // Equal lengths show the source bytes were written out as they stand.
        assertEquals(File(event.resultUri.path!!).length(), saved.length())
        assertEquals(1, counter)

        tap(activity, 0)
        waitFor("the second notice") { ShadowToast.shownToastCount() == 2 }
        assertEquals(2, counter)
        // The second save still counts, but it adds no file: the folder holds only the first one.
        assertEquals(listOf(saved), pictures.listFiles()!!.toList())
    }

    @Test
    fun theNeuroPortraitEditorsResultGoesOnlyWithTheFirstSave() {
        // Wraps a template in a neuro-portrait style model, which is the case that reports an
        // editor-closed event.
        val activity = open(result(NeuroPortraitStyleModel(TemplateModel(901, "neuro", 1, "Neuro", null, null, null, null, 1f, 1f, null, 0), 1)))
        tap(activity, 0)
        waitFor("the first save") { ShadowToast.shownToastCount() == 1 }
        tap(activity, 0)
        waitFor("the second save") { ShadowToast.shownToastCount() == 2 }

        // Sends a marker event; once it reaches the local host, the events sent before it are
        // there as well.
        AnalyticsWrapper.getAnalyticManager(context).sendEvent("flush", EventParams.newBuilder().build(), true)
        val host = social.server.host<AnalyticsLogHost>(AnalyticsLogHost.NAME)
        waitFor("the flush") { host.events().any { it.name == "flush" } }
        // Two saves yield exactly one editor-closed event, and its result is "5".
        assertEquals(listOf("5"), host.events().filter { it.name == "neuro_portraits_editor_closed" }.map { it.params["result"] })
    }

    @Test
    fun shareSendsTheSavedPictureToTheChosenApp() {
        val pm = shadowOf(context.packageManager)
        val component = ComponentName("com.example.chat", "com.example.chat.Share")
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_SEND).apply { addDataType("image/*") })
        val activity = open(result())

        tap(activity, 1)
        waitFor("the share") { shadowOf(activity).peekNextStartedActivity() != null }
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("image/*", sent.type)
        assertEquals(component, sent.component)
        val stream = sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.informe.halloween.fileprovider", stream.authority)
        // Sharing first saves the picture into the pictures folder and then sends that file
        // through FileProvider.
        assertEquals(pictures.listFiles()!!.single().name, stream.lastPathSegment)
        // A share is not counted as a download.
        assertEquals(0, counter)
    }

    @Test
    fun afterADownloadTheRulePicksTheInterstitialThenTheGoProBannerThenResubscribe() {
        // With these rules, download 1 falls on the interstitial only. Download 2 matches the
        // interstitial and the banner, and the test expects the banner. Download 3 matches the
        // interstitial and resubscribe, and resubscribe is expected.
        val json = """{"postdownload_resubscribe_every":3,"postdownload_interstitial_every":1,"postdownload_go_pro_banner_every":2,
            "postdownload_smart_interstitial_id":"smart-1","web_banners":{"postdownload":{"url":"https://banners.example/placement/postdownload"}}}"""
        Settings.store(context, json, Settings.parse(json))
        val ads = AdHelper.getAdManager(context) as AdPreloadManager
        // Preloads the interstitial and runs the main looper, so the load ends with no fill before
        // the screen opens.
        ads.preload("interstitial")
        shadowOf(Looper.getMainLooper()).idle()
        val activity = open(result())

        // 1: the interstitial's turn, but it had no fill: the save goes on alone
        tap(activity, 0)
        waitFor("the first save") { pictures.listFiles()?.size == 1 }
        assertFalse(ads.interstitial?.isLoaded == true)
        assertNull(shadowOf(activity).nextStartedActivity)
        // 2: the go-pro banner
        tap(activity, 0)
        waitFor("the banner") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("com.norvenia.photolab.activities.portrait.WebBannerActivityPortrait", shadowOf(activity).nextStartedActivity.component!!.className)
        // 3: the resubscribe dialog
        tap(activity, 0)
        // The dialog is added through the fragment manager, so the main looper must run before it
        // can be found.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag(ResubscribeDialogFragment.TAG) != null)
        assertEquals(3, counter)
    }
}
