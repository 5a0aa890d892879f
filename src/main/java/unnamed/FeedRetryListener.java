/*
 * Each click calls the held feed fragment's reloadFeed directly, with no check of the fragment's
 * state first.
 */
package unnamed;

import android.view.View;

import com.norvenia.photolab.fragments.FeedFragment;

public final class FeedRetryListener implements View.OnClickListener {
    public final FeedFragment fragment;

    public FeedRetryListener(FeedFragment fragment) {
        this.fragment = fragment;
    }

    /** The error's retry action. */
    @Override
    public void onClick(View v) {
        fragment.reloadFeed();
    }
}
