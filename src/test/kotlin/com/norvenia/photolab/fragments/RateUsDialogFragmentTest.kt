/*
 * Tests the rate prompt that appears when the result screen of a finished session is left with
 * back, driving it through its positive button, its negative button and cancel. The leave helper
 * writes a 2 by 2 PNG result, opens the result screen with a processing event for it, presses back
 * and returns the screen together with the dialog, or null if none was added. The checks read the
 * activity's private preferences, which hold last_rate_time, last_show_time and a key named after
 * the dialog's tag. They also read the chosen button from the analytics log host after a marker
 * event is flushed.
 */
package com.norvenia.photolab.fragments

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.activities.ResultActivity
import com.norvenia.photolab.community.Social
import com.norvenia.photolab.community.waitFor
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import java.io.File
import java.util.concurrent.TimeUnit
import localserver.AnalyticsLogHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RateUsDialogFragmentTest {

    @get:Rule
    val social = Social()

    /** The result screen of a finished session (as a processing reminder opens it), left with back. */
    private fun leave(): Pair<ResultActivity, AlertDialog?> {
        val file = File(social.context.cacheDir, "result.png")
        file.outputStream().use { Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val template = TemplateModel(100, "sepia", 1, "Sepia", null, null, null, null, 1f, 1f, null, 0)
        val event = ProcessingResultEvent(1.0, template, Uri.fromFile(file), null, 0, null,
            ProcessingResultEvent.Metadata(Uri.parse("https://processing.example/results/7.png"), null, null, null, null, null, null))
        val screen = Robolectric.buildActivity(ResultActivity::class.java, ResultActivity.buildIntent(social.context, 1.0, template, null, null, false, event)).setup().get()
        screen.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        // Both casts are nullable, so the pair carries null when no rate dialog was added; the !!
        // at each call site turns that into a failure.
        return screen to (screen.supportFragmentManager.findFragmentByTag(RateUsDialogFragment.TAG) as? RateUsDialogFragment)?.dialog as? AlertDialog
    }

    private fun events() = social.server.host<AnalyticsLogHost>(AnalyticsLogHost.NAME).events()

    @Test
    fun rateOpensTheStoreAndStoresTheVersionOnce() {
        val (screen, dialog) = leave()
        dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val market = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, market.action)
        // The store link carries the package name and a URL-encoded referrer naming result as the
        // source and rate_us_dialog as the medium.
        assertEquals("market://details?id=${screen.packageName}&referrer=utm_source%3Dresult%26utm_medium%3Drate_us_dialog", market.dataString)
        assertFalse(dialog.isShowing)
        val prefs = screen.getPreferences(Context.MODE_PRIVATE)
        val rated = prefs.getLong("last_rate_time", 0)
        // Rating stores a positive time under last_rate_time and also writes a key named after the
        // dialog's tag.
        assertTrue(prefs.contains(RateUsDialogFragment.TAG) && rated > 0)

        // Sleeping 5 ms means a second write would store a different time, so the equal value
        // shows that openMarketAndRecord kept the first rating time.
        Thread.sleep(5)
        RateUsDialogFragment.openMarketAndRecord(screen)
        assertEquals(rated, prefs.getLong("last_rate_time", 0))
        // rated, leaving closes the screen
        screen.onBackPressed()
        assertTrue(screen.isFinishing)

        // The marker is sent with the immediate flag, and the test waits until the log shows it.
        // It relies on events arriving in order, so the earlier please_rate event is logged by
        // then.
        AnalyticsWrapper.getAnalyticManager(screen).sendEvent("rate_test_end", EventParams.newBuilder().build(), true)
        waitFor { events().any { it.name == "rate_test_end" } }
        // last picks the newest please_rate event, and its buttonName must be accept.
        assertEquals("accept", events().last { it.name == "please_rate" }.params["buttonName"])
    }

    @Test
    fun skipOnlyClosesAndCancelFinishesTheScreen() {
        val (screen, dialog) = leave()
        // The negative button is the skip choice: the dialog closes, no activity starts and the
        // screen stays open.
        dialog!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertNull(shadowOf(screen).nextStartedActivity)
        assertFalse(screen.isFinishing)
        // not again within the week
        screen.onBackPressed()
        assertTrue(screen.isFinishing)

        val prefs = screen.getPreferences(Context.MODE_PRIVATE)
        // Pushes the stored show time seven days back, so the next result screen shows the prompt
        // again. The !! on second fails if it does not.
        prefs.edit().putLong("last_show_time", prefs.getLong("last_show_time", 0) - TimeUnit.DAYS.toMillis(7)).commit()
        val (other, second) = leave()
        // Cancelling the dialog, unlike skip, finishes the screen underneath it.
        second!!.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue((other as Activity).isFinishing)
        AnalyticsWrapper.getAnalyticManager(screen).sendEvent("rate_test_end", EventParams.newBuilder().build(), true)
        waitFor { events().any { it.name == "rate_test_end" } }
        // The newest please_rate event, from the cancel, reports skip, the same value the skip
        // button logs.
        assertEquals("skip", events().last { it.name == "please_rate" }.params["buttonName"])
    }
}
