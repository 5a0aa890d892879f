package unnamed;

import androidx.activity.result.ActivityResultCallback;

import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.photolab.utils.web.WebShareProcessor;

import java.util.Map;

/**
 * Resumes a share that was waiting on runtime permissions.
 */
public final class WebSharePermissionCallback implements ActivityResultCallback {
    public final WebShareProcessor processor;

    @Override
    public final void onActivityResult(Object obj) {
        WebShareProcessor processor = this.processor;
        Map<String, Boolean> permissions = (Map) obj;
        if (!processor.host.isDead() && PermissionHelper.allGranted(permissions)) {
            double d = processor.pendingShareId;
            // -1.0 means no share is pending. On denial or a finishing host the pending id is left
            // as it is.
            if (d != -1.0) {
                processor.sharePending();
            }
        }
    }

    public WebSharePermissionCallback(WebShareProcessor webShareProcessor) {
        this.processor = webShareProcessor;
    }
}
