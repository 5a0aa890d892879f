/*
 * Hides the edit mask of an EditMaskFragment when run, but only while UtilsCommon.isDead reports
 * the fragment alive, so a late run does nothing.
 */
package unnamed;

import com.norvenia.photolab.fragments.EditMaskFragment;
import com.norvenia.stickers.utils.UtilsCommon;

public final class EditMaskHideRunnable implements Runnable {
    public final EditMaskFragment fragment;

    public EditMaskHideRunnable(EditMaskFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        if (!UtilsCommon.isDead(fragment)) {
            fragment.setMaskVisible(false);
        }
    }
}
