package unnamed

import android.content.Context
import com.norvenia.photolab.fragments.HighLoadWebBannerFragment
import com.norvenia.photolab.services.WebBannerPreloaderService

/** Drops the preloaded copy of the banner the high-load slot has shown. */
class BannerCleanupTask(
    private val fragment: HighLoadWebBannerFragment,
    private val context: Context
) : Runnable {
    override fun run() {
        WebBannerPreloaderService.removeShown(context, fragment.banner.placement, fragment.placementResult.bannerId)
    }
}
