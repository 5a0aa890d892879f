/*
 * Opens the web banner activity with a banner built from the fixed guide id, unless the chooser
 * activity is already dead.
 */
package unnamed

import com.norvenia.photolab.activities.NewPhotoChooserActivity
import com.norvenia.photolab.activities.WebBannerActivity
import com.norvenia.photolab.models.Banner
import com.norvenia.stickers.utils.UtilsCommon

/** The help of a neuro-portrait effect: its guide banner. */
class NeuroPortraitRunnable(private val activity: NewPhotoChooserActivity) : Runnable {
    override fun run() {
        if (UtilsCommon.isDead(activity)) return
        activity.startActivity(WebBannerActivity.createIntent(activity, Banner("ai-drawing__guide", activity), true))
    }
}
