/*
 * On success, launches the Play review flow with the received info and hands its completion to
 * ReviewFlowCompleteListener with the same activity and callback; on failure, logs and reports
 * RequestFail.
 */
package unnamed

import android.app.Activity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.norvenia.photolab.fragments.RateUsDialogFragment
import com.norvenia.photolab.fragments.RateUsDialogFragment.GoogleReviewState
import com.norvenia.photolab.utils.analytics.AnalyticsEvent

/** The Play review request answered: launches the review flow, or reports RequestFail. */
class ReviewFlowListener(
    private val activity: Activity,
    private val callback: RateUsDialogFragment.GoogleReviewStateCallback?,
    private val manager: ReviewManager
) : OnCompleteListener<ReviewInfo> {
    override fun onComplete(task: Task<ReviewInfo>) {
        if (task.isSuccessful) {
            manager.launchReviewFlow(activity, task.result).addOnCompleteListener(ReviewFlowCompleteListener(activity, callback))
        } else {
            // The failure is logged even when no callback was given; the callback, if any, learns
            // the same state.
            AnalyticsEvent.logGoogleReviewState(activity, GoogleReviewState.RequestFail)
            callback?.onGoogleReviewDetectFinished(GoogleReviewState.RequestFail)
        }
    }
}
