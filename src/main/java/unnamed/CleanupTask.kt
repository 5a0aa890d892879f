package unnamed

import android.content.Context
import com.norvenia.photolab.activities.WebBannerActivity
import com.norvenia.photolab.services.WebBannerPreloaderService

/** Drops the preloaded copy of the banner the banner screen has shown. */
class CleanupTask(
    private val activity: WebBannerActivity,
    private val context: Context
) : Runnable {
    override fun run() {
        WebBannerPreloaderService.removeShown(context, activity.banner.placement, activity.placementResult.bannerId)
    }
}
