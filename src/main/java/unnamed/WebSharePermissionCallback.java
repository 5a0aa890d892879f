/*
 * Continues a pending web share after a permission request returns. The share goes ahead only if
 * the processor's host is alive, all the requested permissions were granted and a pending share id
 * is set.
 */
package unnamed;

import androidx.activity.result.ActivityResultCallback;

import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.photolab.utils.web.WebShareProcessor;

import java.util.Map;

public final class WebSharePermissionCallback implements ActivityResultCallback {
    public final WebShareProcessor processor;

    @Override
    public final void onActivityResult(Object result) {
        Map<String, Boolean> permissions = (Map) result;
        if (!processor.host.isDead() && PermissionHelper.allGranted(permissions)) {
            // A value of -1.0 means there is nothing to share; any other value, such as 3.0,
            // proceeds.
            if (processor.pendingShareId != -1.0) {
                processor.sharePending();
            }
        }
    }

    public WebSharePermissionCallback(WebShareProcessor processor) {
        this.processor = processor;
    }
}
