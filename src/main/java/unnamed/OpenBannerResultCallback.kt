/*
 * When the launched banner activity returns, runs the processor's JavaScript close handler,
 * whatever the result code.
 */
package unnamed

import android.text.TextUtils
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.norvenia.photolab.utils.web.processors.OpenBannerProcessor

class OpenBannerResultCallback (
    private val bannerProcessor: OpenBannerProcessor
) : ActivityResultCallback<ActivityResult> {

    override fun onActivityResult(result: ActivityResult) {
        // TextUtils.isEmpty skips both null and empty names, and a name such as onClose is flushed
        // as the call onClose().
        if (!TextUtils.isEmpty(bannerProcessor.onCloseJsFun)) {
            bannerProcessor.jsController.flushScripts(
                bannerProcessor.onCloseJsFun + "()"
            )
        }
    }
}
