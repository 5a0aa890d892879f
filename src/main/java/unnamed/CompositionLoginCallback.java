/*
 * Implements the Instagram migrate dialog's callback for a composition login fragment, holding the
 * fragment given at construction.
 */
package unnamed;

import com.norvenia.photolab.fragments.CompositionLoginFragment;
import com.norvenia.photolab.fragments.InstagramMigrateDialogFragment;

public final class CompositionLoginCallback implements InstagramMigrateDialogFragment.Callback {
    public final CompositionLoginFragment fragment;

    public CompositionLoginCallback(CompositionLoginFragment fragment) {
        this.fragment = fragment;
    }
}
