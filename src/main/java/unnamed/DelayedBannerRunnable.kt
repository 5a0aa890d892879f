package unnamed

import android.content.Context
import com.norvenia.photolab.activities.NewPhotoChooserActivity
import com.norvenia.stickers.utils.UtilsCommon

/** The ads preload that the chooser put off while its photos load. */
class DelayedBannerRunnable(private val activity: NewPhotoChooserActivity, private val context: Context) : Runnable {
    override fun run() {
        if (!UtilsCommon.isDead(activity) && activity.pendingAdPreload) {
            activity.preloadAds(context)
        }
    }
}
