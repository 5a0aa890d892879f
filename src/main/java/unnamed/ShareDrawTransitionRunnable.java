/*
 * Starts the transition of the fragment held by a ShareDrawTransitionLayoutListener, reading
 * owner.fragment only when run.
 */
package unnamed;

import com.norvenia.photolab.draw.ShareDrawTransitionLayoutListener;

public final class ShareDrawTransitionRunnable implements Runnable {
    public final ShareDrawTransitionLayoutListener owner;

    public ShareDrawTransitionRunnable(ShareDrawTransitionLayoutListener owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.fragment.startTransition();
    }
}
