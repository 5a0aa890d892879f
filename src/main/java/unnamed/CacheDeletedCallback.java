/*
 * Shows a toast once the cached images have been deleted: the error's localized message if the
 * task failed, otherwise a fixed success text.
 */
package unnamed;

import android.content.Context;

import com.norvenia.photolab.fragments.EasterEggDialogFragment;
import com.norvenia.photolab.utils.KtUtils;

public final class CacheDeletedCallback implements KtUtils.OnPostExecute {
    public final Context context;

    public CacheDeletedCallback(Context context) {
        this.context = context;
    }

    @Override
    public final void onPostExecute(Object error) {
        // A null error, or a Throwable whose localized message is null, both end in the default
        // text.
        String localizedMessage = error != null ? ((Throwable) error).getLocalizedMessage() : null;
        if (localizedMessage == null) {
            localizedMessage = "Cached images deleted";
        }
        EasterEggDialogFragment.showToast(context, localizedMessage);
    }
}
