/*
 * Robolectric tests, with native graphics for real pixels, that drive the processing result screen
 * and the flows reached from it against the local server. The flows cover crop → result, progress
 * events, pre-result and rect ads, server and connection errors, postprocessing, the combo
 * constructor, similar results, the neuro-portraits deep link and stickers. Before each test the
 * ad manager is cleared and the config synced; after each one the processor's job is cancelled and
 * joined and the main looper drained, so events from one session do not reach the next test.
 * pick() presses crop done and advances the main clock 10 s, and shownResult() reads the displayed
 * bitmap. Most checks compare pixels of a 4×2 red/blue photo with the images the server sends
 * back.
 */
package com.norvenia.photolab.activities

import android.app.Notification
import android.content.ContentUris
import android.provider.MediaStore.Images.Media
import com.norvenia.photolab.fragments.ContentListFragment
import com.norvenia.photolab.fragments.PhotoChooserPagerFragmentTest
import com.norvenia.photolab.activities.portrait.NewPhotoChooserActivityPortrait
import com.norvenia.photolab.services.CacheAndUpload
import com.norvenia.photolab.db.RecentImageSource
import androidx.core.content.FileProvider
import com.norvenia.photolab.utils.PermissionHelper
import com.norvenia.photolab.wastickers.SNDStickerSender
import com.norvenia.photolab.wastickers.fragments.SNDStickersResultFragment
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import com.norvenia.photolab.activities.portrait.CompositionPostActivityPortrait
import androidx.recyclerview.widget.RecyclerView
import com.norvenia.photolab.community.Social
import com.norvenia.photolab.ads.rect.WebViewRectAd
import com.norvenia.photolab.fragments.NeuroPortraitLayoutViewFragment
import com.norvenia.stickers.controls.MutableClipImageStickerDrawable
import com.norvenia.photolab.activities.portrait.PostprocessingActivityPortrait
import com.norvenia.photolab.activities.portrait.SimilarResultActivityPortrait
import com.norvenia.photolab.community.waitFor
import com.norvenia.photolab.activities.deeplink.DeepLinksActivity
import androidx.appcompat.app.AlertDialog
import com.informe.halloween.R
import com.norvenia.photolab.ads.AdPreloadManager
import com.norvenia.photolab.ads.interstitial.WebInterstitialAd
import com.norvenia.photolab.db.DbHelper
import com.norvenia.photolab.events.BaseEvent
import com.norvenia.photolab.events.ProcessingProgressEvent
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.fragments.EditComboDialogFragment
import com.norvenia.photolab.fragments.ProcessingServerErrorDialogFragment
import com.norvenia.photolab.fragments.ResultFragment
import com.norvenia.photolab.fragments.ResultProgressFragment
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.ImageUriPair
import com.norvenia.photolab.models.ProcessingProgressState
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.services.OpeProcessor
import com.norvenia.photolab.sync.SyncConfigService
import com.norvenia.photolab.utils.AdHelper
import java.io.File
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import java.time.Duration
import localserver.AdsHost
import localserver.ConfigHost
import localserver.LocalServer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ResultActivityTest {

    /**
     * An EventBus subscriber that records each progress state in order; with the default thread
     * mode it runs on the posting thread.
     */
    class Progress {
        val states = mutableListOf<ProcessingProgressState>()

        @Subscribe
        fun on(event: ProcessingProgressEvent) {
            states.add(event.state)
        }
    }

    private val context get() = RuntimeEnvironment.getApplication()
    @get:Rule
    val social = Social()
    private val server get() = social.server

    @Before
    fun start() {
        // Clears the ad manager left over from a previous test.
        AdHelper.adManager = null
        // The synced catalog provides the templates that template() reads from the database.
        assertTrue(SyncConfigService.sync(context))
    }

    @After
    fun stop() {
        // every event of the session reaches the main looper before the next test
        OpeProcessor.getInstance(context).job?.let { runBlocking { it.cancelAndJoin() } }
        // Runs the main-thread tasks still queued after the job has been cancelled and joined.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Wraps the shared waitFor with a generic label and 15000 as its second argument.
     */
    private fun waitFor(condition: () -> Boolean) = waitFor("condition", 15000, condition)

    /**
     * A template built in code rather than read from the catalog, with id 900 and the legacy id
     * also used as its title; the server's behaviour depends on that legacy id, as "overloaded"
     * and "slow_mono" show.
     */
    private fun serverTemplate(legacyId: String) = TemplateModel(900, legacyId, 1, legacyId, null, null, null, null, 1f, 1f, null, 0)

    /**
     * Reads content rows from the database and returns the one whose legacy id matches; single
     * throws if there is none or more than one.
     */
    private fun template(legacyId: String) = DbHelper.readContentList(context, DbHelper.getInstance(context).getContentCursor(true, 10))
        .map { it as TemplateModel }.single { it.legacyId == legacyId }

    /** A picked photo: left half red, right half blue. */
    private fun photo(): Array<CropNRotateModel> {
        val bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888)
        // For x in 0..1 the pixels are red and for x in 2..3 blue, so (0,0) samples red and (3,1)
        // samples blue.
        for (x in 0 until 4) for (y in 0 until 2) bitmap.setPixel(x, y, if (x < 2) Color.RED else Color.BLUE)
        // A nanoTime suffix gives each call its own file, so photos from earlier calls are not
        // overwritten.
        val file = File(context.cacheDir, "picked${System.nanoTime()}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return arrayOf(CropNRotateModel(ImageUriPair(Uri.fromFile(file), null, null, null)))
    }

    /** The photo chooser's last step (crop) is done: the result screen opens and starts processing. */
    private fun pick(template: TemplateModel, models: Array<CropNRotateModel>): ResultActivity {
        // Each call starts a new session id, so separate picks are separate processing sessions.
        val crop = Robolectric.buildActivity(CropNRotateActivity::class.java, CropNRotateActivity.newIntent(context, BaseEvent.newSessionId(), template, 1, models)).setup().get()
        crop.findViewById<View>(R.id.crop_done).performClick()
        // The result screen is built from the intent crop started, as the app would launch it.
        val activity = Robolectric.buildActivity(ResultActivity::class.java, shadowOf(crop).nextStartedActivity).setup().get()
        // the result is held until 10 s after the start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        return activity
    }

    /**
     * Returns null while the result fragment, its view, the image or its bitmap is missing.
     */
    private fun shownResult(activity: ResultActivity): Bitmap? {
        val fragment = activity.supportFragmentManager.findFragmentByTag(ResultFragment.TAG) as? ResultFragment
        val view = fragment?.view?.findViewById<ImageView>(R.id.result_image)
        return (view?.drawable as? BitmapDrawable)?.bitmap
    }

    @Test
    fun pickedPhotoIsProcessedOnTheServerAndTheResultShown() {
        // Registered before pick so no progress event is missed.
        val progress = Progress().also { EventBus.getDefault().register(it) }
        val mono = template("mono")

        val activity = pick(mono, photo())

        waitFor { shownResult(activity) != null }
        EventBus.getDefault().unregister(progress)
        val result = shownResult(activity)!!
        // Exactly these three states, in this order, with no repeats.
        assertEquals(listOf(ProcessingProgressState.PREPARING, ProcessingProgressState.UPLOADING, ProcessingProgressState.DOWNLOADING), progress.states)
        // The pixel at (0,0) comes from the red half and the pixel at (3,1) from the blue half,
        // each turned into its gray value by the mono effect.
        assertEquals(Color.rgb(76, 76, 76), result.getPixel(0, 0))
        assertEquals(Color.rgb(29, 29, 29), result.getPixel(3, 1))
        // single fails if processing was requested more than once.
        val process = server.received().single { it.path == "/process" }
        // The form body must name the mono template first, followed by the URL-encoded
        // image_url[0] key holding the uploaded file's address on the processing host.
        assertTrue(process.bodyText(), process.bodyText().startsWith("templates=mono&image_url%5B0%5D=https%3A%2F%2Fprocessing.example%2Ffiles%2F"))
        val db = DbHelper.getInstance(context)
        // Waits until "mono" appears in the content list read with false and 3, which the app
        // updates after processing.
        waitFor { DbHelper.readContentList(context, db.getContentCursor(false, 3)).any { (it as TemplateModel).legacyId == "mono" } }

        // posting the result to the community opens the posting screen with it
        activity.findViewById<View>(R.id.post_button).performClick()
        val post = shadowOf(activity).nextStartedActivity
        assertEquals(CompositionPostActivityPortrait::class.java.name, post.component!!.className)
        // The posting screen receives the same remote result URI the result screen holds.
        assertEquals(activity.mResultEvent!!.remoteUri!!, post.getParcelableExtra<ProcessingResultEvent>(ProcessingResultEvent.EXTRA)!!.remoteUri)
        activity.finish()
    }

    @Test
    fun theGoProBannerUnderTheResultCountsThePaidEffects() {
        val activity = pick(template("mono"), photo())
        waitFor { shownResult(activity) != null }
        // the catalog has one paid effect
        val count = context.resources.getQuantityString(R.plurals.banner3_item3, 1, 1)
        // The banner's text is set after the result appears, so the test waits until it equals the
        // one-item plural string.
        waitFor { activity.findViewById<TextView>(R.id.text_line2)?.text?.toString() == count }
        activity.finish()
    }

    @Test
    fun closingThePreResultInterstitialShowsTheResult() {
        (AdHelper.getAdManager(context) as AdPreloadManager).preloadResultAd()
        shadowOf(Looper.getMainLooper()).idle()
        val activity = pick(template("mono"), photo())
        val progress = activity.supportFragmentManager.findFragmentByTag(ResultProgressFragment.TAG)!!
        waitFor { progress.childFragmentManager.fragments.isNotEmpty() }
        val ad = progress.childFragmentManager.fragments.single() as WebInterstitialAd.WebInterstitialDialogFragment
        // While the interstitial is open, the result stays hidden.
        assertEquals(null, shownResult(activity))
        assertTrue(activity.interstitialAd is WebInterstitialAd)

        // the page's "Continue" link
        ad.webViewClient!!.shouldOverrideUrlLoading(ad.webView!!, "callback:close")
        // Runs the close handling the callback queued on the main thread.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(shownResult(activity) != null)
        // Once closed, the activity no longer holds the interstitial.
        assertEquals(null, activity.interstitialAd)
        activity.finish()
    }

    @Test
    fun theProgressListsTheOtherEffectsOfTheTemplatesGroup() {
        // Opens the result screen directly, skipping crop; only the progress list is checked here.
        val intent = ResultActivity.newIntent(context, BaseEvent.newSessionId(), template("sepia"), photo(), null, false)
        val activity = Robolectric.buildActivity(ResultActivity::class.java, intent).setup().get()
        val list = activity.findViewById<ViewGroup>(R.id.progress_templates)

        // The sepia template's group has one other effect, and the progress list shows its title.
        waitFor { list.childCount == 1 }
        assertEquals("Mono", (list.getChildAt(0) as TextView).text)
        activity.finish()
    }

    @Test
    fun theProcessingScreenShowsTheRectAdOfTheConfig() {
        val intent = ResultActivity.newIntent(context, BaseEvent.newSessionId(), template("sepia"), photo(), null, false)
        val activity = Robolectric.buildActivity(ResultActivity::class.java, intent).setup().get()
        // The rect ad the ad manager holds for the processing screen.
        val ad = (AdHelper.getAdManager(context) as AdPreloadManager).processingAd as WebViewRectAd
        waitFor { ad.webView != null }
        // the WebView finishes the page
        ad.webViewClient.onPageFinished(ad.webView, ad.adSettings.url)

        val parent = activity.findViewById<ViewGroup>(R.id.ad_parent)
        assertEquals(View.VISIBLE, parent.visibility)
        // The ad's own WebView instance is attached as the slot's first child, not a copy.
        assertSame(ad.webView, parent.getChildAt(0))
        // Exactly one request went to the ads host, and its path was "/rect".
        assertEquals("/rect", server.received().single { it.host == AdsHost.NAME }.path)
        activity.finish()
    }

    @Test
    fun serverErrorShowsTheDialogAndRetryProcessesAgain() {
        // The server answers this legacy id with an error, which opens the error dialog.
        val activity = pick(serverTemplate("overloaded"), photo())
        // Reads the newest error dialog on each call, because a retry can show a new dialog
        // fragment.
        val dialog = {
            activity.supportFragmentManager.fragments.filterIsInstance<ProcessingServerErrorDialogFragment>().lastOrNull()
                ?.dialog as? AlertDialog
        }
        waitFor { dialog()?.isShowing == true }

        // The neutral button is the retry action.
        dialog()!!.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()

        // A second process request was sent, and it failed again, showing the dialog once more.
        waitFor { server.received().count { it.path == "/process" } == 2 && dialog()?.isShowing == true }
        assertFalse(activity.isFinishing)
        activity.finish()
    }

    @Test
    fun offlineGivesTheNoConnectionError() {
        // No active network plus a server address on port 1 means no request can connect.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        System.setProperty(LocalServer.PROPERTY, "http://127.0.0.1:1")

        val activity = pick(template("mono"), photo())

        // The screen closes by itself and leaves a no-connection toast.
        waitFor { activity.isFinishing }
        assertEquals(context.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aPhotoTheServerNoLongerHasIsReported() {
        val gone = "https://processing.example/files/99"
        // The pair's third argument is the URI the photo was already uploaded to, so processing
        // uses that address instead of uploading again.
        val uploaded = CropNRotateModel(ImageUriPair(photo()[0].uriPair.source.uri, null, Uri.parse(gone), null))

        val activity = pick(template("mono"), arrayOf(uploaded))

        waitFor { activity.isFinishing }
        // The toast text is exactly the address the server no longer has.
        assertEquals(gone, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun postprocessingAppliesASecondEffectToTheResult() {
        val activity = pick(template("sepia"), photo())
        waitFor { shownResult(activity) != null }
        // Opens postprocessing over the sepia result.
        val (started, screen) = openPostprocessing(activity)
        val image = screen.findViewById<ImageView>(R.id.postprocessing_image)
        // its ad slot has no fill: the slot stays hidden
        waitFor { server.received().any { it.path == "/nofill/rect" } }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.ad_parent).visibility)

        // Taps the Mono button among the effect buttons.
        screen.findViewById<ViewGroup>(R.id.postprocessing_effects).children.single { (it as Button).text == "Mono" }.performClick()

        // Mono applied over the sepia result turns the red corner into this gray.
        waitFor { (image.drawable as BitmapDrawable).bitmap.getPixel(0, 0) == Color.rgb(89, 89, 89) }
        screen.findViewById<View>(R.id.postprocessing_done).performClick()
        // Hands the postprocessing screen's result back to the result activity.
        shadowOf(activity).receiveResult(started, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        waitFor { shownResult(activity)?.getPixel(0, 0) == Color.rgb(89, 89, 89) }
        // Only one upload in total: postprocessing reused the photo already on the server.
        assertEquals(1, server.received().count { it.path == "/upload" })
        activity.finish()
    }

    private fun openPostprocessing(activity: ResultActivity): Pair<Intent, PostprocessingActivityPortrait> {
        // Makes startActivity throw for an intent no activity can handle, so a misrouted button
        // fails the test.
        shadowOf(context).checkActivities(true)
        activity.findViewById<View>(R.id.postprocessing_button).performClick()
        // The result screen starts postprocessing for a result; the started intent is then used to
        // build that screen.
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        return started to Robolectric.buildActivity(PostprocessingActivityPortrait::class.java, started).setup().get()
    }

    /** Runs before the screens' own delivery of the effect's result on the main thread. */
    class BeforeResult(private val legacyId: String, private val action: () -> Unit) {
        var ran = false

        @Subscribe(threadMode = ThreadMode.MAIN, priority = 1)
        fun on(event: ProcessingResultEvent) {
            // The ran flag makes the action fire only for the first result event that carries the
            // given legacy id.
            if (!ran && event.template?.legacyId == legacyId) {
                ran = true
                action()
            }
        }
    }

    @Test
    fun postprocessingShowsTheSecondEffectTappedWhileTheFirstWasPending() {
        val activity = pick(template("sepia"), photo())
        waitFor { shownResult(activity) != null }
        val (_, screen) = openPostprocessing(activity)
        val effect = { title: String -> screen.findViewById<ViewGroup>(R.id.postprocessing_effects).children.single { (it as Button).text == title } }
        // Sepia is tapped while Mono's result is on its way to the screen
        val tap = BeforeResult("mono") { effect("Sepia").performClick() }
        EventBus.getDefault().register(tap)
        // Unregistering in finally keeps the subscriber off the default EventBus even if the wait
        // fails.
        try {
            effect("Mono").performClick()
            // Done when the tap has fired and the progress indicator is hidden again.
            waitFor { tap.ran && screen.findViewById<View>(R.id.progress).visibility == View.GONE }
        } finally {
            EventBus.getDefault().unregister(tap)
        }

        screen.findViewById<View>(R.id.postprocessing_done).performClick()
        val result = shadowOf(screen).resultIntent.getParcelableExtra<ProcessingResultEvent>(ProcessingResultEvent.EXTRA)!!
        // The later tap wins: Done returns the sepia result, not the Mono result that arrived
        // first.
        assertEquals("sepia", result.template.legacyId)
        activity.finish()
    }

    private fun editComboDialog(activity: ResultActivity): AlertDialog {
        activity.findViewById<View>(R.id.edit_combo_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // button1 is the dialog's positive button, and button2 its negative one.
        return activity.supportFragmentManager.findFragmentByTag(EditComboDialogFragment.TAG)!!.let { (it as EditComboDialogFragment).dialog as AlertDialog }
    }

    @Test
    fun editComboOpensTheConstructorWhereEffectsAppliedInTurnCarryBothFiltersAndRemovingAStepGoesBack() {
        val activity = pick(template("sepia"), photo())
        waitFor { shownResult(activity) != null }
        // OK in the edit-combo dialog starts the constructor.
        editComboDialog(activity).findViewById<View>(android.R.id.button1)!!.performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val screen = Robolectric.buildActivity(ConstructorActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val pixel = { (screen.findViewById<ImageView>(R.id.constructor_image).drawable as BitmapDrawable).bitmap.getPixel(0, 0) }
        val effect = { title: String -> screen.findViewById<ViewGroup>(R.id.constructor_effects).children.single { (it as Button).text == title } }
        // The constructor opens showing the sepia result of the red corner.
        assertEquals(Color.rgb(100, 88, 69), pixel())

        effect("Mono").performClick()
        waitFor { pixel() == Color.rgb(89, 89, 89) }
        effect("Sepia").performClick()
        waitFor { pixel() == Color.rgb(120, 107, 83) }
        // Each applied effect is appended to the model's steps in order.
        assertEquals(listOf("mono", "sepia"), screen.getCurrentModel()!!.steps.map { it.templateModel.legacyId })

        screen.findViewById<View>(R.id.constructor_remove_step).performClick()
        // Removing the last step shows the previous step's image again.
        assertEquals(Color.rgb(89, 89, 89), pixel())
        // Only three process requests: the first sepia, then mono and sepia in the constructor;
        // removing a step sent none.
        assertEquals(listOf("templates=sepia", "templates=mono", "templates=sepia"), server.received().filter { it.path == "/process" }.map { it.bodyText().substringBefore('&') })
        // back with a step applied asks before leaving the work
        screen.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(screen.isFinishing)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.isFinishing)
        activity.finish()
    }

    @Test
    fun cancelClosesTheEditComboDialog() {
        val activity = pick(template("sepia"), photo())
        waitFor { shownResult(activity) != null }
        val dialog = editComboDialog(activity)

        // Cancel closes the dialog.
        dialog.findViewById<View>(android.R.id.button2)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(dialog.isShowing)
        // Cancel starts no screen.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        activity.finish()
    }

    @Test
    fun theNotificationShowsWhileProcessingRunsAndLeavingStopsTheSession() {
        // The "slow_mono" legacy id keeps processing running long enough to see the notification.
        val controller = Robolectric.buildActivity(ResultActivity::class.java, ResultActivity.newIntent(context, BaseEvent.newSessionId(), serverTemplate("slow_mono"), photo(), null, false)).setup()
        val processor = OpeProcessor.getInstance(context)
        val notifications = shadowOf(processor.context.getSystemService(NotificationManager::class.java))
        // Read right after setup, while processing is still running.
        val shown = notifications.getNotification(processor.notificationId)

        assertEquals(context.getString(R.string.processing_notification_title), shown.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(OpeProcessor.isRunning(context))
        controller.get().finish()
        // Moves the activity through the rest of its lifecycle, so the session stop on leaving
        // takes effect.
        controller.pause().stop().destroy()
        // Leaving the screen removes the notification and stops the processor.
        waitFor { notifications.getNotification(processor.notificationId) == null }
        assertFalse(OpeProcessor.isRunning(context))
    }

    @Test
    fun theNeuroPortraitsLinksStyleGetsItsComboOnceAndItsLayoutScreenPlacesTheResult() {
        val config = server.host<ConfigHost>(ConfigHost.NAME)
        // Rewrites the catalog so the first step of combo 500 has id 100 instead of 101, then
        // syncs again; if the text is absent, the catalog is unchanged.
        config.catalog = config.catalog.replace("\"combo\": {\"id\": 500, \"steps\": [{\"id\": 101", "\"combo\": {\"id\": 500, \"steps\": [{\"id\": 100")
        assertTrue(SyncConfigService.sync(context))
        // Opens the deep link, which starts screens and finishes itself.
        val link = Robolectric.buildActivity(DeepLinksActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("photolab://neuro_portraits"))).setup().get()
        waitFor { link.isFinishing }
        // the chooser over the main screen
        val (chooser) = generateSequence { shadowOf(link).nextStartedActivity }.toList()
        // Processes the photo with the template carried by the chooser intent.
        val result = pick(chooser.getParcelableExtra(TemplateModel.EXTRA)!!, photo())

        waitFor { shadowOf(result).peekNextStartedActivity() != null }
        // the style (mirrored by the server) on the photo, then its combo (sepia) over that, once
        assertEquals(listOf("templates=neuro_portraits", "templates=sepia"), server.received().filter { it.path == "/process" }.map { it.bodyText().substringBefore('&') })
        val event = result.mResultEvent!!
        // The event holds two images, one per processing step.
        assertEquals(2, event.images.size)
        // The result file on disk holds the combo's final pixels.
        assertEquals(Color.rgb(48, 42, 33), BitmapFactory.decodeFile(event.resultUri.path).getPixel(0, 0))
        assertTrue(result.isFinishing)
        // The result screen finished and started the layout screen with the event.
        val activity = Robolectric.buildActivity(NeuroPortraitLayoutActivity::class.java, shadowOf(result).nextStartedActivity).setup().visible().get()
        val fragment = activity.supportFragmentManager.fragments[0] as NeuroPortraitLayoutViewFragment
        val sticker = fragment.stickersView.focusedSticker as MutableClipImageStickerDrawable
        assertEquals(event.resultUri, sticker.imageUri)
        // The result is placed unrotated as the focused sticker, and the hand tutorial has been
        // shown.
        assertEquals(0f, sticker.angle)
        assertTrue(fragment.mHandTutorialShowed)

        // The carousel is the second child of the content view's root layout.
        val carousel = (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(1) as RecyclerView
        // Tapping the second carousel item rotates the focused sticker by 90° without adding a
        // sticker.
        carousel.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(90f, fragment.stickersView.focusedSticker.angle)
        assertEquals(1, fragment.stickersView.stickers.size)
    }

    /** Similar from the result screen: the one other effect of the category over the session's photo. */
    private fun similarOf(result: ResultActivity): ImageView {
        result.findViewById<View>(R.id.similar_button).performClick()
        // The similar screen is built from the intent the result screen started.
        val screen = Robolectric.buildActivity(SimilarResultActivityPortrait::class.java, shadowOf(result).nextStartedActivity).setup().get()
        val list = screen.findViewById<ViewGroup>(R.id.similar_results)
        waitFor { list.childCount == 1 }
        // The screen is finished, but the returned view keeps its drawable for the pixel check.
        screen.finish()
        return list.getChildAt(0) as ImageView
    }

    @Test
    fun similarResultsApplyTheOtherEffectsOfTheCategoryToThePhotoAlsoAfterTheConstructor() {
        val result = pick(template("sepia"), photo())
        waitFor { shownResult(result) != null }
        val mono = similarOf(result)
        assertEquals("Mono", mono.contentDescription)
        // Mono over the original photo gives the same gray as in the first test.
        assertEquals(Color.rgb(76, 76, 76), (mono.drawable as BitmapDrawable).bitmap.getPixel(0, 0))
        // Similar results reuse the session's upload rather than sending the photo again.
        assertEquals(1, server.received().count { it.path == "/upload" })

        // Edit combo → OK → a step → OK: the combo's result screen
        editComboDialog(result).findViewById<View>(android.R.id.button1)!!.performClick()
        waitFor { shadowOf(result).peekNextStartedActivity() != null }
        // The constructor started from the result screen.
        val constructor = Robolectric.buildActivity(ConstructorActivity::class.java, shadowOf(result).nextStartedActivity).setup().get()
        constructor.findViewById<ViewGroup>(R.id.constructor_effects).children.single { (it as Button).text == "Mono" }.performClick()
        waitFor { (constructor.findViewById<ImageView>(R.id.constructor_image).drawable as BitmapDrawable).bitmap.getPixel(0, 0) == Color.rgb(89, 89, 89) }
        // Done starts a new result screen for the combo.
        constructor.findViewById<View>(R.id.constructor_done).performClick()
        val combo = Robolectric.buildActivity(ResultActivity::class.java, shadowOf(constructor).nextStartedActivity).setup().get()
        // Even from the combo's result, the similar effect is applied to the session's photo,
        // giving the same gray as before.
        assertEquals(Color.rgb(76, 76, 76), (similarOf(combo).drawable as BitmapDrawable).bitmap.getPixel(0, 0))
        combo.finish()
        constructor.finish()
        result.finish()
    }

    @Test
    fun fromTheLauncherTheResultsStickersAreMadeOnTheServerListedAndSentToAMessenger() {
        // the gallery has one photo
        val photo = photo()[0].uriPair.source.uri
        // The gallery row id 1, whose stream is the photo file.
        val media = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, 1)
        CacheAndUpload.instance = null
        RecentImageSource.getInstance(context).dbHelper.writableDatabase.delete("recent", null, null)
        PhotoChooserPagerFragmentTest.rows.clear()
        PhotoChooserPagerFragmentTest.rows += mapOf(Media._ID to 1L, Media.DATE_MODIFIED to 100L, Media.BUCKET_ID to "1", Media.BUCKET_DISPLAY_NAME to "Camera")
        shadowOf(context.contentResolver).registerInputStreamSupplier(media) { File(photo.path!!).inputStream() }
        Robolectric.setupContentProvider(PhotoChooserPagerFragmentTest.MediaProvider::class.java, "media")
        shadowOf(context).grantPermissions(PermissionHelper.STORAGE_PERMISSION)
        // FileProvider keeps the roots of the first test's folders in a static cache
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        fun tap(list: RecyclerView, position: Int) {
            // a tap counts 5 s after the last UI action
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
            list.measure(0, 0)
            // A 480×900 layout binds the list's view holders before the tap.
            list.layout(0, 0, 480, 900)
            list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        }
        // the launcher's screen, the Sky category, its first effect (sunset_sky), the photo, crop
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val main = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<MainActivity>, launch).setup()
        // "android:switcher:<pager id>:1" is the tag FragmentPagerAdapter gives the pager's page
        // 1.
        val effects = { main.get().supportFragmentManager.findFragmentByTag("android:switcher:${R.id.pager}:1") as? ContentListFragment }
        waitFor { effects()?.adapter?.itemCount == 2 }
        // Taps the second item of that page.
        tap(effects()!!.recyclerView, 1)
        val category = Robolectric.buildActivity(CategoryActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup().get()
        val sky = category.supportFragmentManager.findFragmentByTag(ContentListFragment.TAG) as ContentListFragment
        waitFor { sky.adapter.itemCount == 2 }
        tap(sky.recyclerView, 0)
        val chooser = Robolectric.buildActivity(NewPhotoChooserActivityPortrait::class.java, shadowOf(category).nextStartedActivity).setup().visible().get()
        // the chooser starts 3 s after opening at the latest
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // The gallery holds exactly one photo.
        waitFor { chooser.getPagerFragment()?.list?.adapter?.itemCount == 1 }
        tap(chooser.getPagerFragment()!!.list, 0)
        val crop = Robolectric.buildActivity(CropNRotateActivity::class.java, shadowOf(chooser).nextStartedActivity).setup().get()
        waitFor { crop.image.drawable != null }
        crop.findViewById<View>(R.id.crop_done).performClick()
        val screen = Robolectric.buildActivity(ResultActivity::class.java, shadowOf(crop).nextStartedActivity).setup()
        val result = screen.get()
        // Advances the clock 10 s, as pick does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // the pre-result ad that the start loaded: its "Continue" link
        val progress = result.supportFragmentManager.findFragmentByTag(ResultProgressFragment.TAG)!!
        waitFor { progress.childFragmentManager.fragments.isNotEmpty() }
        val ad = progress.childFragmentManager.fragments.single() as WebInterstitialAd.WebInterstitialDialogFragment
        ad.webViewClient!!.shouldOverrideUrlLoading(ad.webView!!, "callback:close")
        waitFor { shownResult(result) != null }

        result.findViewById<View>(R.id.stickers_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The stickers fragment replaces the content frame.
        val stickers = result.supportFragmentManager.findFragmentById(R.id.content_frame) as SNDStickersResultFragment
        // Waits for sticker processing to finish before checking.
        waitFor { !stickers.isProcessing() }
        // Two requests for the same template: the first processing, then the stickers.
        assertEquals(listOf("templates=sunset_sky", "templates=sunset_sky"), server.received().filter { it.path == "/process" }.map { it.bodyText().substringBefore('&') })
        // A single sticker is listed.
        assertEquals(1, stickers.recyclerView.adapter!!.itemCount)
        // Taps the sticker, waits for the started intent and returns the inner intent wrapped in
        // its EXTRA_INTENT.
        val sent = {
            tap(stickers.recyclerView, 0)
            waitFor { shadowOf(result).peekNextStartedActivity() != null }
            shadowOf(result).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        }
        // a tap sends the sticker: the red of the photo, inverted, in the template's pack
        val send = sent()
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("sunset_sky", send.getStringExtra(SNDStickerSender.EXTRA_PACK))
        val image = BitmapFactory.decodeStream(context.contentResolver.openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM)!!))
        // The red photo comes back inverted: little red, much green.
        assertTrue(Color.red(image.getPixel(0, 0)) < 64 && Color.green(image.getPixel(0, 0)) > 192)
        // back from the messenger, a second one
        screen.pause().stop().restart().start().resume()
        // The second send reuses the same stream URI as the first.
        assertEquals(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM), sent().getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        // one whose image can't be fetched
        screen.pause().stop().restart().start().resume()
        // Points the server at port 1, so fetching the sticker's image fails.
        System.setProperty(LocalServer.PROPERTY, "http://127.0.0.1:1")
        tap(stickers.recyclerView, 0)
        waitFor { ShadowToast.getTextOfLatestToast() == context.getString(R.string.error_no_image) }
        // After the failure the fragment is no longer processing.
        assertFalse(stickers.isProcessing())
        // Destroys the launcher activity so it does not carry over into later tests.
        main.pause().stop().destroy()
        result.finish()
    }
}
