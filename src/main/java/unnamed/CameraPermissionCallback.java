/*
 * Handles the result map of a multi-permission request for the camera preview fragment, and
 * ignores it if the fragment is dead. Storage and camera grants are checked separately, so one
 * result can both notify the client and start the camera.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResultCallback;

import com.norvenia.photolab.fragments.PhotoChooserCameraPreviewFragment;
import com.norvenia.photolab.fragments.PhotoChooserCameraStartRunnable;
import com.norvenia.photolab.fragments.PhotoChooserPagerFragment;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Map;

public final class CameraPermissionCallback implements ActivityResultCallback {
    public final PhotoChooserCameraPreviewFragment fragment;

    public CameraPermissionCallback(PhotoChooserCameraPreviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onActivityResult(Object v) {
        Map result = (Map) v;

        if (!UtilsCommon.isDead(fragment)) {
            if (PermissionHelper.isStoragePermissionGranted(result)) {
                PhotoChooserPagerFragment.PhotoChooserClient client = fragment.client;
                // client may be null; the storage grant is then dropped without notice.
                if (client != null) {
                    client.onStoragePermissionGranted();
                }
            }

            if (PermissionHelper.isCameraPermissionGranted(result)) {
                // Camera start is posted to the main looper rather than run inline, so it happens
                // only after this callback returns.
                new Handler(Looper.getMainLooper()).post(new PhotoChooserCameraStartRunnable(fragment));
            }

        }
    }
}
