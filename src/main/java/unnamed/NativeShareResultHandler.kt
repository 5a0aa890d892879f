package unnamed

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.norvenia.photolab.utils.web.processors.NativeShareProcessor

/** The web share screen's answer goes back to the page: shared or not. */
class NativeShareResultHandler(private val processor: NativeShareProcessor) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        processor.sendResult(result.resultCode == Activity.RESULT_OK)
    }
}
