/*
 * Robolectric tests of the hidden settings dialog that a long press on the main screen's toolbar
 * opens. After each test the test-server switch, the geo-IP override, the extra config type and
 * Robolectric's record of killed processes are reset, so the next test starts from defaults. The
 * first test picks the dev config and the test composition, dismisses the dialog, and expects the
 * process to be killed; after that, syncs are expected to use the dev config path and REST calls
 * the test host. The second test deletes cached images and sets a geo-IP country, which is
 * expected to take effect without a restart.
 */
package com.norvenia.photolab.fragments

import android.os.Looper
import android.os.Process
import android.view.View
import com.informe.halloween.R
import com.norvenia.photolab.activities.MainActivity
import com.norvenia.photolab.client.RestClient
import com.norvenia.photolab.community.Social
import com.norvenia.photolab.community.waitFor
import com.norvenia.photolab.sync.SyncConfigService
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import java.io.File
import java.time.Duration
import localserver.ConfigHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EasterEggDialogFragmentTest {

    @get:Rule
    val social = Social()
    private val context get() = social.context

    @After
    fun stop() {
        RestClient.setUseTestServer(context, false)
        EasterEggDialogFragment.geoIpCountryPref.setValue(context, null)
        context.getSharedPreferences("remote_config", 0).edit().remove(SyncConfigService.ConfigType.EXTRA).commit()
        ShadowProcess.clearKilledProcesses()
    }

    /** The main screen, and the dialog its toolbar's long press opens. */
    private fun open(): Pair<MainActivity, EasterEggDialogFragment> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The long press is done only after the main screen has asked ConfigHost for the config.
        waitFor { social.server.received().any { it.host == ConfigHost.NAME } }
        assertTrue(main.toolbar!!.performLongClick())
        shadowOf(Looper.getMainLooper()).idle()
        // Idling the main looper lets the dialog's transaction run, so the dialog can then be
        // found by its tag.
        return main to main.supportFragmentManager.findFragmentByTag(EasterEggDialogFragment.TAG) as EasterEggDialogFragment
    }

    private fun click(dialog: EasterEggDialogFragment, id: Int) = dialog.requireView().findViewById<View>(id).performClick()

    @Test
    fun devConfigAndTestSocialServerAfterTheRestart() {
        val (_, dialog) = open()
        click(dialog, R.id.easter_egg_rb_config_dev)
        click(dialog, R.id.easter_egg_rb_composition_test)
        dialog.dismiss()
        // Advances the main looper clock by one second so that work posted on dismiss runs before
        // the kill is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))

        assertTrue(SyncConfigService.sync(context))
        // The last config request is expected on the dev path.
        assertEquals("/v1/dev.json", social.server.received().last { it.host == ConfigHost.NAME }.path)
        RestClient.getClient(context).fetchDoc(1).execute()
        // Any REST call is expected to reach the test social host.
        assertEquals("test.social-api.example", social.server.received().last().host)
    }

    @Test
    fun deletingCachedImagesEmptiesTheCacheAndGeoipOverrideIsSent() {
        // A file in a cache folder inside the app's cache directory, which the delete button is
        // expected to remove.
        val cached = File(context.cacheDir, "cache/picked.jpg").apply { parentFile!!.mkdirs(); writeText("jpeg") }
        val (_, dialog) = open()
        click(dialog, R.id.easter_egg_btn_del_imgs)
        // Deletion runs asynchronously; the test waits for both the missing file and the
        // confirmation toast.
        waitFor { !cached.exists() && ShadowToast.getTextOfLatestToast() == "Cached images deleted" }

        dialog.geoIpCountryEdit.setText("de")
        dialog.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        // Changing only the geo-IP country does not restart the process.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))
        // The lowercase "de" that was typed is expected in analytics as "DE".
        assertEquals("DE", AnalyticsDeviceInfo.getInstance(context).getAnalyticsParams(context)["geoip_country"])
    }
}
