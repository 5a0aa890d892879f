package unnamed

import android.net.Uri
import com.norvenia.photolab.fragments.WebBannerDialogFragment
import com.norvenia.photolab.utils.web.WebActionUriParser

/** The banner dialog's page actions: `ready` (the page is done with) and `close`. */
class DefaultActionProcessor(
    private val client: WebBannerDialogFragment.DialogWebViewClient
) : WebActionUriParser.ActionProcessor {

    override fun process(authority: String, uri: Uri): Boolean {
        when (authority) {
            "ready" -> client.callbackListener.onReady()
            "close" -> client.callbackListener.onFailed()
            else -> return false
        }
        return true
    }
}
