package unnamed

import com.norvenia.photolab.fragments.RateUsDialogFragment
import com.norvenia.photolab.fragments.WebTabFragment

/** The web tab's `rateApp?func=F`: F gets the state the Play review ended in ("Show", "LaunchOk", ...). */
class GoogleReviewCallback(
    private val fragment: WebTabFragment,
    private val func: String
) : RateUsDialogFragment.GoogleReviewStateCallback {
    override fun onGoogleReviewDetectFinished(state: RateUsDialogFragment.GoogleReviewState) {
        fragment.jsController?.flushScripts("$func(\"${state.name}\")")
    }
}
