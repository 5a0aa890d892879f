/*
 * When an interstitial closes, detaches the activity's interstitial listener and drops the ad. If
 * the activity is still alive, it then tells the ResultFragment found by its tag.
 */
package unnamed;

import androidx.fragment.app.Fragment;

import com.norvenia.photolab.activities.ResultActivity;
import com.norvenia.photolab.ads.interstitial.InterstitialAd;
import com.norvenia.photolab.fragments.ResultFragment;
import com.norvenia.stickers.utils.UtilsCommon;

public final class ResultInterstitialCallback implements InterstitialAd.Callback {
    public final ResultActivity activity;

    public ResultInterstitialCallback(ResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClosed() {
        activity.interstitialAd.removeCallback(activity.interstitialListener);
        activity.interstitialAd = null;
        // The cleanup above runs before the liveness check, so a dead activity still releases the
        // ad.
        if (!UtilsCommon.isDead(activity)) {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(ResultFragment.TAG);
            if (fragment instanceof ResultFragment) {
                ((ResultFragment) fragment).onInterstitialClosed();
            }

        }
    }
}
