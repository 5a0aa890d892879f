/*
 * Handles completion of an in-app review launch task. A failed task is logged to analytics as
 * LaunchFail and reported to the optional callback. A successful one saves the rate version and,
 * for FragmentActivity hosts, starts dialog detection in a coroutine. Exceptions are printed and
 * logged to analytics, not rethrown.
 */
package unnamed

import android.app.Activity
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.norvenia.photolab.fragments.RateUsDialogFragment
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ReviewFlowCompleteListener(
    val activity: Activity,
    val callback: RateUsDialogFragment.GoogleReviewStateCallback?
) : OnCompleteListener<Void> {

    override fun onComplete(task: Task<Void>) {
        val activity = this.activity
        val callback = this.callback
        try {
            if (!task.isSuccessful) {
                AnalyticsEvent.logGoogleReviewState(activity, RateUsDialogFragment.GoogleReviewState.LaunchFail)
                callback?.onGoogleReviewDetectFinished(RateUsDialogFragment.GoogleReviewState.LaunchFail)
                Log.i(RateUsDialogFragment.TAG, "launchReviewFlow() return false")
            } else {
                Log.i(RateUsDialogFragment.TAG, "launchReviewFlow() return true")
                // The version is saved before detection runs, so it is recorded even if the dialog
                // is never detected.
                RateUsDialogFragment.saveRateVersion(activity)
                // For a plain Activity the callback is not invoked on success. lifecycleScope
                // cancels the detection coroutine when the activity is destroyed.
                if (activity is FragmentActivity) {
                    // Watches on the main thread whether the review dialog actually shows up
                    activity.lifecycleScope.launch(Dispatchers.Main) { RateUsDialogFragment.detectGoogleReviewDialog(activity, callback) }
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            AnalyticsUtils.logException(e, activity)
        }
    }
}
