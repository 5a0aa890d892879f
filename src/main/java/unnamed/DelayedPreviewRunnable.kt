package unnamed

import com.norvenia.photolab.activities.NewPhotoChooserActivity
import com.norvenia.stickers.utils.UtilsCommon

/** After the preview has been seen a moment, the app bar moves to its middle to show the gallery. */
class DelayedPreviewRunnable(private val activity: NewPhotoChooserActivity) : Runnable {
    override fun run() {
        if (!UtilsCommon.isDead(activity)) activity.goMiddleIfExpanded()
    }
}
