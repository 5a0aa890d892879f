/*
 * When the ad closes, a live fragment's host activity proceeds to the result.
 */
package unnamed

import com.norvenia.photolab.activities.ResultActivity
import com.norvenia.photolab.ads.interstitial.InterstitialAd
import com.norvenia.photolab.fragments.ResultProgressFragment
import com.norvenia.stickers.utils.UtilsCommon

/** The second pre-result interstitial has closed: the result comes. */
class PostInterstitialCallback(private val fragment: ResultProgressFragment) : InterstitialAd.Callback {
    override fun onClosed() {
        // Precondition: the fragment is hosted by a ResultActivity, or the cast throws.
        if (!UtilsCommon.isDead(fragment)) (fragment.requireActivity() as ResultActivity).proceedToResult()
    }
}
