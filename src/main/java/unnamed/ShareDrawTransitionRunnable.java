package unnamed;

import com.norvenia.photolab.draw.ShareDrawTransitionFragment;
import com.norvenia.photolab.draw.ShareDrawTransitionFragment$3;

public final class ShareDrawTransitionRunnable implements Runnable {
    public final ShareDrawTransitionFragment$3 owner;

    public ShareDrawTransitionRunnable(ShareDrawTransitionFragment$3 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Starts the enclosing fragment's transition with no check on whether that fragment is
        // still alive.
        ShareDrawTransitionFragment fragment = this.owner.this$0;
        fragment.startTransition();
    }
}
