package unnamed;

import com.norvenia.photolab.fragments.FeedFragment;
import com.norvenia.stickers.utils.UtilsCommon;

public final class FeedAnimationRunnable implements Runnable {
    public final FeedFragment fragment;

    public FeedAnimationRunnable(FeedFragment fragment) {
        this.fragment = fragment;
    }

    /** The delayed run after images loaded: the before/after clips of the visible cells start. */
    @Override
    public void run() {
        fragment.updateScheduled = false;
        if (UtilsCommon.isDead(fragment) || fragment.clipAnimator == null) return;
        fragment.clipAnimator.startAnimation(fragment.layoutManager, fragment.recyclerView);
    }
}
