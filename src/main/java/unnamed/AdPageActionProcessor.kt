package unnamed

import android.net.Uri
import com.norvenia.photolab.ads.webutils.AdWebViewClient
import com.norvenia.photolab.utils.web.WebActionUriParser

/** The ad page's own actions: `close` and `proceed_to_result` end the ad, as its client's end does. */
class AdPageActionProcessor(private val client: AdWebViewClient) : WebActionUriParser.ActionProcessor {
    override fun process(authority: String, uri: Uri): Boolean {
        if (authority != "close" && authority != "proceed_to_result") return false
        client.onError(null, null)
        return true
    }
}
