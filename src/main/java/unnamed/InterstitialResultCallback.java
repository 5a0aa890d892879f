/*
 * Handles the closing of the first pre-result interstitial. It marks the fragment, then either
 * shows the follow-up ad held in the pair or goes straight to the result screen. A
 * PostInterstitialCallback on the same fragment receives the close of the follow-up ad. A dead
 * fragment ignores the close entirely.
 */
package unnamed;

import android.util.Pair;

import com.norvenia.photolab.activities.ResultActivity;
import com.norvenia.photolab.ads.interstitial.AdMobInterstitialAd;
import com.norvenia.photolab.ads.interstitial.InterstitialAd;
import com.norvenia.photolab.ads.interstitial.WebInterstitialAd;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.fragments.ResultProgressFragment;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Objects;

public final class InterstitialResultCallback implements InterstitialAd.Callback {
    /**
     * Only second, the follow-up ad, is read from this pair.
     */
    public final Pair adPair;
    public final ResultProgressFragment fragment;
    public final ProcessingResultEvent event;

    @Override
    public final void onClosed() {
        Objects.requireNonNull(fragment);
        if (!UtilsCommon.isDead(fragment)) {
            // The flag is set before the follow-up decision, so it holds whichever path runs next.
            fragment.mFirstPreResultInterstitialWasClosed = true;
            InterstitialAd interstitialAd = (InterstitialAd) adPair.second;
            // adPair.second is the follow-up ad; without a loadable, loaded one the result opens at
            // once. The fragment's activity must be a ResultActivity.
            if (interstitialAd == null || !interstitialAd.canLoad() || !interstitialAd.isLoaded()) {
                ((ResultActivity) fragment.requireActivity()).proceedToResult();
                return;
            }
            // The same callback object is used for both ad kinds, so their closes lead to the same
            // handling.
            PostInterstitialCallback callback = new PostInterstitialCallback(fragment);
            // Web ads also receive the result and remote URIs from the processing event. A loaded
            // ad of neither kind is not shown, and nothing further happens here.
            if (interstitialAd instanceof WebInterstitialAd) {
                ((WebInterstitialAd) interstitialAd).show(fragment, event.resultUri, event.remoteUri, callback);
            } else if ((interstitialAd instanceof AdMobInterstitialAd) && !((AdMobInterstitialAd) interstitialAd).show(fragment, callback)) {
                // A false return from show means the AdMob ad did not appear, so the close
                // handling runs at once as if it had been dismissed.
                callback.onClosed();
            }
        }
    }

    public InterstitialResultCallback(ResultProgressFragment fragment, Pair adPair, ProcessingResultEvent event) {
        this.fragment = fragment;
        this.adPair = adPair;
        this.event = event;
    }
}
