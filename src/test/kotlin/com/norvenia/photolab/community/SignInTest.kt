/*
 * Sign-in tests through CompositionLoginActivity with Instagram and Facebook, plus the offer that
 * moves Instagram users to Facebook. Each test builds the login screen from createIntent on a bare
 * caller. It answers the helper or SDK activity by handing a result to receiveResult, then checks
 * the stored UserToken, the auth requests the local server received and whether the screen
 * finishes. One test instead runs the real Instagram helper and passes its own result back.
 */
package com.norvenia.photolab.community

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.facebook.internal.FacebookInitProvider
import com.informe.halloween.R
import com.norvenia.photolab.activities.CompositionLoginActivity
import com.norvenia.photolab.activities.MainActivity
import com.norvenia.photolab.activities.ToolbarActivity
import com.norvenia.photolab.client.Profile
import com.norvenia.photolab.client.UserToken
import com.norvenia.photolab.fragments.InstagramMigrateDialogFragment
import com.norvenia.photolab.models.SocialProvider
import com.norvenia.photolab.sync.SyncConfigService
import com.norvenia.photolab.utils.AdHelper
import com.steelkiwi.instagramhelper.InstagramLoginActivity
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule
    val social = Social()

    class Caller : ToolbarActivity()

    /**
     * Builds a fresh caller each time for createIntent.
     */
    private fun caller() = Robolectric.buildActivity(Caller::class.java).setup().get()

    @Test
    fun instagramTokenIsExchangedForASession() {
        val login = Robolectric.buildActivity(CompositionLoginActivity::class.java,
            CompositionLoginActivity.createIntent(caller(), CompositionLoginActivity.From.Like, 5L, true)).setup().get()

        login.findViewById<View>(R.id.login_instagram).performClick()
        val helper = shadowOf(login).nextStartedActivityForResult.intent
        assertEquals("com.steelkiwi.instagramhelper.InstagramLoginActivity", helper.component!!.className)
        // The helper's answer carries the token "ig-token", which must reach the server as the
        // body token=ig-token.
        shadowOf(login).receiveResult(helper, Activity.RESULT_OK, Intent().putExtra("insta_result_token", "ig-token"))
        // waitFor idles the looper until a user id above zero is stored.
        waitFor("the session") { Profile.getUserId(social.context) > 0 }

        assertEquals(SocialProvider.Instagram, UserToken.getSocialProvider(social.context))
        assertEquals("token=ig-token", social.server.received().last { it.path == "/api/v1/auth/instagram" }.bodyText())
        assertTrue(UserToken.hasToken(social.context))
        // the move to Facebook is offered; "Not now" ends the sign-in with the launch extras
        waitFor("the migration dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(login.isFinishing)
        val result = shadowOf(login).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertEquals(CompositionLoginActivity.From.Like, result.getParcelableExtra<CompositionLoginActivity.From>(CompositionLoginActivity.From.EXTRA))
        assertTrue(result.getBooleanExtra("from_menu", false))
    }

    @Test
    fun instagramUserIsAskedToMoveToFacebookAtMostHourly() {
        // Stores an Instagram session for user 3 straight into UserToken, so the main screen sees
        // an Instagram user without signing in.
        UserToken.set(social.context, social.host.signIn(3), SocialProvider.Instagram)
        assertTrue(SyncConfigService.sync(social.context))
        AdHelper.adManager = null
        // the main screen offers it on resume
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val screen = main.get()
        // Setup resumes the screen, and idling lets the offer's dialog appear.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val next = shadowOf(screen).nextStartedActivity
        val login = Robolectric.buildActivity(CompositionLoginActivity::class.java, next).setup().get()
        assertEquals(login.getString(R.string.migrate_ig_to_fb_dialog1_title), login.findViewById<TextView>(android.R.id.title).text.toString())
        assertEquals(View.GONE, login.findViewById<View>(R.id.login_instagram).visibility)

        // "Not now" holds the next offer back for an hour
        main.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        main.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(InstagramMigrateDialogFragment.findInstance(screen))
    }

    /** The sign-in screen's Instagram button, the name typed in the helper; its answer goes back to the sign-in screen. */
    private fun instagram(login: CompositionLoginActivity, name: String) {
        login.findViewById<View>(R.id.login_instagram).performClick()
        val helper = shadowOf(login).nextStartedActivityForResult.intent
        // The helper activity runs for real, so its own handling of the typed name decides the
        // result code and intent that go back.
        val screen = Robolectric.buildActivity(InstagramLoginActivity::class.java, helper).setup().get()
        screen.findViewById<EditText>(android.R.id.edit).setText(name)
        screen.findViewById<View>(android.R.id.button1).performClick()
        shadowOf(login).receiveResult(helper, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    @Test
    fun anEmptyInstagramNameCancelsTheSignIn() {
        val login = Robolectric.buildActivity(CompositionLoginActivity::class.java,
            CompositionLoginActivity.createIntent(caller(), CompositionLoginActivity.From.Like, 5L, true)).setup().get()
        // An empty name must send no auth request, store no token and leave the login screen open.
        instagram(login, "")
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(social.server.received().none { it.path.startsWith("/api/v1/auth/") })
        assertFalse(UserToken.hasToken(social.context) || login.isFinishing)
    }

    @Test
    fun facebookSignInStartsTheSdksLoginWhoseCancelKeepsTheScreen() {
        // the SDK's start, which Android makes from the manifest's provider and Robolectric leaves to the test
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "${social.context.packageName}.FacebookInitProvider")
        val login = Robolectric.buildActivity(CompositionLoginActivity::class.java,
            CompositionLoginActivity.createIntent(caller(), CompositionLoginActivity.From.Like, 5L, true)).setup().get()
        // The Facebook button must open the SDK's FacebookActivity for a result; a cancel with no
        // data leaves no token and keeps the screen.
        login.findViewById<View>(R.id.login_facebook).performClick()
        val sdk = shadowOf(login).nextStartedActivityForResult
        assertEquals("com.facebook.FacebookActivity", sdk.intent.component!!.className)

        shadowOf(login).receiveResult(sdk.intent, Activity.RESULT_CANCELED, null)
        assertFalse(UserToken.hasToken(social.context) || login.isFinishing)
    }
}
