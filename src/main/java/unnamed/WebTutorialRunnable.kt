/*
 * Shows the tutorial dialog for the current template, unless the activity is dead.
 */
package unnamed

import com.norvenia.photolab.activities.NewPhotoChooserActivity
import com.norvenia.photolab.fragments.PhotoChooserWebTutorialDialogFragment
import com.norvenia.stickers.utils.UtilsCommon

/** The help button opens the effect's web tutorial again. */
class WebTutorialRunnable(private val activity: NewPhotoChooserActivity) : Runnable {
    override fun run() {
        if (UtilsCommon.isDead(activity)) return
        // Help is hidden only when show reports that the dialog was shown; otherwise it stays
        // visible.
        if (PhotoChooserWebTutorialDialogFragment.show(activity, activity.template, activity.dismissListener, true)) {
            activity.setHelpVisible(false)
        }
    }
}
