/*
 * Robolectric tests of the doll screen, run against the local server that the Social rule
 * provides. Before each test the config is synced from that server. After each test the bundled
 * default config is stored again, so doll styles written by one test don't reach the next.
 * dollStyles posts three combos on the social host and stores doll styles that point at their ids.
 * openDoll then follows the web route: the page's doll action starts an activity that carries a
 * TemplateModel target, the crop screen receives the target and a picked photo, and its done
 * button starts DollActivity. The tests tap style rows and check the processed layout, the error
 * state and which style is marked as chosen.
 */
package com.norvenia.photolab.doll

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.informe.halloween.R
import com.norvenia.photolab.activities.CropNRotateActivity
import com.norvenia.photolab.activities.ShareActivity
import com.norvenia.photolab.community.Social
import com.norvenia.photolab.community.waitFor
import com.norvenia.photolab.events.BaseEvent
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.fragments.ToolbarFragment
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.ImageUriPair
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.sync.SyncConfigService
import com.norvenia.photolab.utils.web.WebActionUriParser
import com.norvenia.stickers.controls.ImageStickerDrawable
import java.io.File
import localserver.SocialApiHost
import org.junit.After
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
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DollActivityTest {
    private val context get() = RuntimeEnvironment.getApplication()
    @get:Rule
    val social = Social()
    private val server get() = social.server

    @Before
    fun start() {
        // The tests need the synced config, so a failed sync fails the test here rather than
        // later.
        assertTrue(SyncConfigService.sync(context))
    }

    @After
    fun restore() {
        // The raw default config is read in full, parsed, and stored together with its text, which
        // replaces any doll styles a test wrote.
        val json = context.resources.openRawResource(R.raw.default_config).bufferedReader().use { it.readText() }
        Settings.store(context, json, Settings.parse(json))
    }

    /** Doll styles of key k1: style 7 (variant combo sepia, layout combo mono) and style 8 (layout combo of an unknown template). */
    private fun dollStyles() {
        val social = server.host<SocialApiHost>(SocialApiHost.NAME)
        // Each post's id becomes a result_combo_id in the JSON below, and the destructuring order
        // fixes which id is sepia, which is mono and which is unknown.
        val (sepia, mono, unknown) = listOf(100L, 101L, 999L).map { social.post(7, it, null, "https://r.example/$it.jpg", null).id }
        val json = """{"doll_styles":{"k1":[{"id":7,"layouts":[{"result_combo_id":$mono}],"variants":[{"id":1,"result_combo_id":$sepia}]},
            {"id":8,"layouts":[{"result_combo_id":$unknown}],"variants":[{"id":2,"result_combo_id":$sepia}]}]}}"""
        Settings.store(context, json, Settings.parse(json))
    }

    /** doll?key=k1 from a page, a photo (red) picked and cropped: the doll screen opens. */
    private fun openDoll(): DollActivity {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val page = ToolbarFragment()
        host.supportFragmentManager.beginTransaction().add(page, "page").commitNow()
        // process returns true when the doll action was handled; the activity it started carries
        // the target that the crop screen needs.
        assertTrue(WebActionUriParser.DollEventProcessor(page, "test").process("doll", Uri.parse("callback://doll?key=k1")))
        val target = shadowOf(host).nextStartedActivity.getParcelableExtra<TemplateModel>(TemplateModel.EXTRA)!!
        // A 4x2 red bitmap saved as a PNG; the nanoTime in the file name keeps files from separate
        // tests apart.
        val bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val file = File(context.cacheDir, "picked${System.nanoTime()}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val photo = arrayOf(CropNRotateModel(ImageUriPair(Uri.fromFile(file), null, null, null)))
        val crop = Robolectric.buildActivity(CropNRotateActivity::class.java, CropNRotateActivity.newIntent(context, BaseEvent.newSessionId(), target, 1, photo)).setup().get()
        crop.findViewById<View>(R.id.crop_done).performClick()
        // The doll screen is built from the intent that the crop screen's done button started, so
        // it receives whatever crop passed on.
        val activity = Robolectric.buildActivity(DollActivity::class.java, shadowOf(crop).nextStartedActivity).setup().get()
        // Runs the work that the new activity posted to the main looper, such as adding its
        // fragments.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * A RecyclerView makes no child views until it is measured and laid out, so the list is laid
     * out at 1000x200 before its rows are read.
     */
    private fun styleList(activity: DollActivity) = (activity.supportFragmentManager.findFragmentByTag(DollStyleListFragment.TAG)!!.requireView() as RecyclerView)
        .apply { measure(0, 0); layout(0, 0, 1000, 200) }

    @Test
    fun choosingAStyleShowsThePhotoProcessedIntoItsLayoutWhichShareOpensTheShareScreenWith() {
        dollStyles()
        val activity = openDoll()
        // Row 0 is style 7, whose variant is sepia and whose layout is mono.
        styleList(activity).getChildAt(0).performClick()
        // A lambda, so each call looks up the layout fragment anew instead of holding one that may
        // not exist yet.
        val layoutView = { activity.supportFragmentManager.fragments.filterIsInstance<DollLayoutsFragment>().single()
            .childFragmentManager.findFragmentByTag(DollLayoutViewFragment.TAG) as? DollLayoutViewFragment }
        waitFor("layout", 15000) { (layoutView()?.collageView?.stickers?.firstOrNull() as? ImageStickerDrawable)?.bitmap != null }
        // sepia, then mono over it: grey
        val shown = (layoutView()!!.collageView!!.stickers[0] as ImageStickerDrawable).bitmap!!.getPixel(0, 0)
        // Equal channels mean grey, and a red above 0 rules out black, so the red photo went
        // through both combos.
        assertTrue(Color.red(shown) == Color.green(shown) && Color.green(shown) == Color.blue(shown) && Color.red(shown) > 0)
        // Only /process requests are kept, each reduced to its body up to the first '&'; sepia is
        // expected first and mono second.
        assertEquals(listOf("templates=sepia", "templates=mono"), server.received().filter { it.path == "/process" }.map { it.bodyText().substringBefore('&') })

        activity.findViewById<View>(R.id.doll_share).performClick()
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(ShareActivity::class.java.name, share.component!!.className)
        // The share screen is expected to get the same image URI that the collage shows.
        assertEquals(layoutView()!!.collageView!!.imageUri, share.getParcelableExtra<ProcessingResultEvent>(ProcessingResultEvent.EXTRA)!!.resultUri)
    }

    @Test
    fun aProcessingErrorShowsTheErrorState() {
        dollStyles()
        val activity = openDoll()
        // Row 1 is style 8, whose layout combo is the unknown one.
        styleList(activity).getChildAt(1).performClick()
        val error = activity.findViewById<View>(R.id.doll_error)
        waitFor("error", 15000) { error.visibility == View.VISIBLE }
        assertTrue(activity.findViewById<TextView>(R.id.doll_error_text).text.isNotEmpty())
        // When processing fails, the share button is expected not to be visible.
        assertTrue(activity.findViewById<View>(R.id.doll_share).visibility != View.VISIBLE)
    }

    @Test
    fun dollTargetShowsTheStylesOfItsKeyAndMarksTheChosenOne() {
        // Styles are stored without the server here; k2's style 9 must not show up under k1.
        val json = """{"doll_styles":{"k1":[{"id":7,"layouts":[{"result_combo_id":1}],"variants":[{"id":1,"result_combo_id":2}]},
            {"id":8,"layouts":[{"result_combo_id":3}],"variants":[]}],"k2":[{"id":9}]}}"""
        Settings.store(context, json, Settings.parse(json))
        // The target is built for key k1, and both isDoll and isDollModel have to recognise it.
        val target = DollActivity.createTarget("k1", "web")
        assertTrue(DollActivity.isDoll(target) && DollActivity.isDollModel(target))
        val intent = Intent(context, DollActivity::class.java).putExtra(TemplateModel.EXTRA, target)
        val activity = Robolectric.buildActivity(DollActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val list = styleList(activity)
        // Rows show the style ids of key k1 only, in config order.
        assertEquals(listOf("7", "8"), (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() })

        val style = Settings.getDollStyles(context, "k1")!![1]
        // Setting the view model's style directly stands in for a tap and selects style 8.
        ViewModelProvider(activity)[DollViewModel::class.java].styleData.value = style
        shadowOf(Looper.getMainLooper()).idle()
        // Laid out again so the rows are rebound with the new selection.
        list.measure(0, 0); list.layout(0, 0, 1000, 200)
        // Only the row of the chosen style, the second one, is expected to be selected.
        assertEquals(listOf(false, true), (0 until list.childCount).map { list.getChildAt(it).isSelected })
    }
}
