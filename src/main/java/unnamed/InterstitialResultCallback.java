package unnamed;

import android.util.Pair;

import com.norvenia.photolab.activities.ResultActivity;
import com.norvenia.photolab.ads.interstitial.AdMobInterstitialAd;
import com.norvenia.photolab.ads.interstitial.InterstitialAd;
import com.norvenia.photolab.ads.interstitial.WebInterstitialAd;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.fragments.ResultProgressFragment;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Objects;

/**
 * Runs when the first pre-result interstitial closes and decides whether a second ad is shown
 * before the result.
 */
public final class InterstitialResultCallback implements InterstitialAd.Callback {
    public final Pair adPair;
    public final ResultProgressFragment fragment;
    public final ProcessingResultEvent event;

    @Override
    public final void onClosed() {
        ResultProgressFragment resultProgressFragment = this.fragment;
        Pair pair = this.adPair;
        ProcessingResultEvent processingResultEvent = this.event;
        Objects.requireNonNull(resultProgressFragment);
        // A dead fragment gets nothing: no flag, no ad, no navigation.
        if (!UtilsCommon.isDead(resultProgressFragment)) {
            resultProgressFragment.mFirstPreResultInterstitialWasClosed = true;
            InterstitialAd interstitialAd = (InterstitialAd) pair.second;
            String str = Utils.TAG;
            // pair.second is the follow-up ad; without a loadable, loaded one the result opens at
            // once. The fragment's activity must be a ResultActivity.
            if (interstitialAd == null || !interstitialAd.canLoad() || !interstitialAd.isLoaded()) {
                ((ResultActivity) resultProgressFragment.requireActivity()).proceedToResult();
                return;
            }
            PostInterstitialCallback callback = new PostInterstitialCallback(resultProgressFragment);
            // Ad types other than web and AdMob are neither shown nor followed by proceedToResult.
            if (interstitialAd instanceof WebInterstitialAd) {
                ((WebInterstitialAd) interstitialAd).show(resultProgressFragment, processingResultEvent.resultUri, processingResultEvent.remoteUri, callback);
            } else if ((interstitialAd instanceof AdMobInterstitialAd) && !((AdMobInterstitialAd) interstitialAd).show(resultProgressFragment, callback)) {
                // AdMob refused to show, so the close path runs directly and the flow continues.
                callback.onClosed();
            }
        }
    }

    public InterstitialResultCallback(ResultProgressFragment resultProgressFragment, Pair pair, ProcessingResultEvent processingResultEvent) {
        this.fragment = resultProgressFragment;
        this.adPair = pair;
        this.event = processingResultEvent;
    }
}
