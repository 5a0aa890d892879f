package unnamed

import com.norvenia.photolab.activities.NewPhotoChooserActivity
import com.norvenia.stickers.utils.UtilsCommon

/** After recreation the app bar goes straight back to its middle position. */
class PostedPreviewRunnable(private val activity: NewPhotoChooserActivity) : Runnable {
    override fun run() {
        if (!UtilsCommon.isDead(activity)) activity.goMiddleIfExpanded()
    }
}
