package com.norvenia.photolab.fragments

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.activities.ToolbarActivity
import com.norvenia.photolab.community.Social
import com.norvenia.photolab.community.waitFor
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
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

    class Screen : ToolbarActivity()

    @get:Rule
    val social = Social()

    private fun show(): Pair<Screen, AlertDialog> {
        val screen = Robolectric.buildActivity(Screen::class.java).setup().get()
        val fragment = RateUsDialogFragment()
        fragment.show(screen.supportFragmentManager, RateUsDialogFragment.TAG)
        shadowOf(Looper.getMainLooper()).idle()
        return screen to fragment.dialog as AlertDialog
    }

    private fun events() = social.server.host<AnalyticsLogHost>(AnalyticsLogHost.NAME).events()

    @Test
    fun rateOpensTheStoreAndStoresTheVersionOnce() {
        val (screen, dialog) = show()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val market = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, market.action)
        assertEquals("market://details?id=${screen.packageName}&referrer=utm_source%3Dresult%26utm_medium%3Drate_us_dialog", market.dataString)
        assertFalse(dialog.isShowing)
        val prefs = screen.getPreferences(Context.MODE_PRIVATE)
        val rated = prefs.getLong("last_rate_time", 0)
        assertTrue(prefs.contains(RateUsDialogFragment.TAG) && rated > 0)

        Thread.sleep(5)
        RateUsDialogFragment.openMarketAndRecord(screen)
        assertEquals(rated, prefs.getLong("last_rate_time", 0))

        AnalyticsWrapper.getAnalyticManager(screen).sendEvent("rate_test_end", EventParams.newBuilder().build(), true)
        waitFor { events().any { it.name == "rate_test_end" } }
        assertEquals("accept", events().last { it.name == "please_rate" }.params["buttonName"])
    }

    @Test
    fun skipOnlyClosesAndCancelFinishesTheScreen() {
        val (screen, dialog) = show()
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertNull(shadowOf(screen).nextStartedActivity)
        assertFalse(screen.isFinishing)

        val (other, second) = show()
        second.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue((other as Activity).isFinishing)
        AnalyticsWrapper.getAnalyticManager(screen).sendEvent("rate_test_end", EventParams.newBuilder().build(), true)
        waitFor { events().any { it.name == "rate_test_end" } }
        assertEquals("skip", events().last { it.name == "please_rate" }.params["buttonName"])
    }
}
