/*
 * Reloads the user effects fragment when the connection returns, but only if the fragment is
 * alive, no loader is running and it is not already loading.
 */
package unnamed;

import androidx.lifecycle.Observer;
import androidx.loader.app.LoaderManager;

import com.norvenia.photolab.fragments.UserEffectsFragment;
import com.norvenia.stickers.utils.UtilsCommon;

public final class ConnectionListener implements Observer<Boolean> {
    public final UserEffectsFragment fragment;

    public ConnectionListener(UserEffectsFragment fragment) {
        this.fragment = fragment;
    }

    /** Back online with no loader (a failure destroyed it): the effects load again. */
    @Override
    public void onChanged(Boolean online) {
        // Boolean.TRUE.equals tolerates a null value, which counts as offline.
        if (Boolean.TRUE.equals(online) && !UtilsCommon.isDead(fragment)
                && !LoaderManager.getInstance(fragment).hasRunningLoaders() && !fragment.loading) {
            fragment.reload();
        }
    }
}
