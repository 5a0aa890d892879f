/*
 * Decides what a back press on the main screen does, checking in order. A backPressedDelegate that
 * handles the press wins; otherwise an app-exit ad may be shown; otherwise a confirm-exit toast
 * may be shown on the first press. Returning true means this listener consumed the press, and
 * false leaves it unhandled here. exitToast is the shared state that tells a first press from a
 * second one.
 */
package unnamed

import android.os.Bundle
import android.view.View
import com.informe.halloween.R
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.activities.BaseActivity
import com.norvenia.photolab.activities.MainActivity
import com.norvenia.photolab.ads.AdPreloadManager
import com.norvenia.photolab.ads.appexit.AppExitAdDialogFragment
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.utils.AdHelper
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.stickers.utils.UtilsCommon
import com.norvenia.stickers.utils.toast.ToastType
import com.norvenia.stickers.utils.toast.ToastUtils

class MainActivityBackPressListener(
    private val activity: MainActivity
) : BaseActivity.OnBackPressedListener {

    override fun onBackPressed(usedKeyCode: Boolean): Boolean {
        val f = activity
        var scheduleNextPreload = false

        if (f.backPressedDelegate?.onBackPressed(usedKeyCode) != true) {
            if (f.exitToast == null) {
                val isLowRam = UtilsCommon.isLowEndDevice(f)

                // show the app exit ad when one is preloaded
                if (!isLowRam
                    && !UtilsCommon.shouldPreventAds(f)
                    && Settings.getAppExitEnabled(f)
                    && (AdHelper.getAdManager(f) as AdPreloadManager).getExitRectAd() != null
                ) {
                    val fragment = AppExitAdDialogFragment()
                    fragment.arguments = Bundle()
                    Utils.showDialogFragment(f.supportFragmentManager, fragment, AppExitAdDialogFragment.TAG)
                    scheduleNextPreload = true
                }

                // scheduleNextPreload is set only by the dialog branch, so this returns true
                // exactly when the ad dialog was shown.
                if (scheduleNextPreload) return true
            }

            // For example, with confirmExit on, a first press shows the toast and returns true,
            // while a second press made while exitToast is still set returns false here.
            if (!Settings.confirmExit(f)
                || f.exitToast != null
                || UtilsCommon.isDead(f)
            ) {
                return false
            }

            f.exitToast = ToastUtils.makeToast(f, f.getString(R.string.confirm_exit_toast), ToastType.MESSAGE)

            f.exitToast?.let { toast ->
                toast.show()
                val toastView: View? = toast.view
                // exitToastReset runs 1500 ms later on the toast's view. If the toast has no view,
                // the reset is not posted.
                toastView?.postDelayed(f.exitToastReset, 1500)
                AnalyticsWrapper.getAnalyticManager(f)
                    .sendEvent("back_button_dialog_shown", EventParams.newBuilder().build(), false)
            }
        }

        return true
    }
}
