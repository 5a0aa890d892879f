/*
 * Reports a successful share back through the NativeShareProcessor with sendResult(true), but only
 * while that processor's activity is not dead.
 */
package unnamed

import com.norvenia.photolab.utils.web.WebShareProcessor
import com.norvenia.photolab.utils.web.processors.NativeShareProcessor

class NativeShareCallback(
    private val shareProcessor: NativeShareProcessor
) : WebShareProcessor.OnShareCallback {

    override fun onShare() {
        with(shareProcessor) {
            if (!activity.isDead()) {
                sendResult(true)
            }
        }
    }

}
