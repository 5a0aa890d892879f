package unnamed

import com.norvenia.photolab.ads.rect.WebPlacementRectAd
import com.norvenia.photolab.services.WebBannerPreloaderService

/** After a shown placement ad is let go: preloads the placement's next page (off the main thread). */
class WebPlacementRectAdTask(private val ad: WebPlacementRectAd) : Runnable {
    override fun run() {
        WebBannerPreloaderService.preload(ad.context, ad.banner.placement)
    }
}
