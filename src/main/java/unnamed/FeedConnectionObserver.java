/*
 * Reloads the held fragment's feed when connectivity comes back after a failed load.
 */
package unnamed;

import androidx.lifecycle.Observer;

import com.norvenia.photolab.fragments.FeedFragment;
import com.norvenia.stickers.utils.UtilsCommon;

public final class FeedConnectionObserver implements Observer<Boolean> {
    public final FeedFragment fragment;

    public FeedConnectionObserver(FeedFragment fragment) {
        this.fragment = fragment;
    }

    /** Back online after a failed load: the feed loads again. */
    @Override
    public void onChanged(Boolean online) {
        // A null online value or a null loadSucceeded never triggers a reload; only an explicit
        // false counts as a failed load.
        if (Boolean.TRUE.equals(online) && !UtilsCommon.isDead(fragment)
                && Boolean.FALSE.equals(fragment.loadSucceeded) && fragment.shouldLoadImmediately()) {
            fragment.reloadFeed();
        }
    }
}
