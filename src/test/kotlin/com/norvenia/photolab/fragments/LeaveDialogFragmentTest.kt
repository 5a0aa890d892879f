/*
 * Checks that the leave dialog, shown from a toolbar screen with no parent, waits for the user,
 * and that its negative button runs the screen's onBeforeLeave hook and finishes the screen.
 */
package com.norvenia.photolab.fragments

import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.norvenia.photolab.activities.ToolbarActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LeaveDialogFragmentTest {

    /**
     * Records the onBeforeLeave call, so the test can assert that leaving ran the hook.
     */
    class Screen : ToolbarActivity() {
        var leaving = false
        override fun onBeforeLeave() {
            leaving = true
        }
    }

    @Test
    fun leaveButtonClosesTheScreen() {
        val screen = Robolectric.buildActivity(Screen::class.java).setup().get()

        // from the toolbar: up is tried first, and this screen has no parent
        LeaveDialogFragment.show(screen, true, true)
        shadowOf(Looper.getMainLooper()).idle()
        // Showing the dialog must not finish the screen by itself; only the negative button, which
        // is the leave choice here, does.
        assertFalse(screen.isFinishing)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(screen.leaving)
        assertTrue(screen.isFinishing)
    }
}
