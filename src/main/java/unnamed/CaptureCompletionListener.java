/*
 * Watches camera capture results and completes the control's pending field g once a result arrives
 * whose request tag matches it. A match needs a TagBundle tag whose entry under the key
 * "Camera2CameraControl" equals g's hash code. g is cleared before it is completed, and the check
 * at the top skips null g, so later results cannot complete the same value a second time.
 */
package unnamed;

import android.hardware.camera2.TotalCaptureResult;

import androidx.camera.camera2.internal.Camera2CameraControlImpl;
import androidx.camera.camera2.interop.Camera2CameraControl;
import androidx.camera.core.impl.TagBundle;
import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class CaptureCompletionListener implements Camera2CameraControlImpl.CaptureResultListener {
    public final /* synthetic */ Camera2CameraControl control;

    @Override // androidx.camera.camera2.internal.Camera2CameraControlImpl.CaptureResultListener
    public final boolean onCaptureResult(TotalCaptureResult totalCaptureResult) {
        CallbackToFutureAdapter.Completer<Void> completer;
        Integer num;
        Camera2CameraControl camera2CameraControl = this.control;
        if (camera2CameraControl.g != null) {
            Object tag = totalCaptureResult.getRequest().getTag();
            if (tag instanceof TagBundle) {
                TagBundle tagBundle = (TagBundle) tag;
                // A missing entry, or a hash that differs from g's, means the result belongs to
                // another request, so g stays pending.
                if (!((num = tagBundle.b.get("Camera2CameraControl")) == null || !num.equals(camera2CameraControl.g.hashCode()))) {
                    completer = camera2CameraControl.g;
                    camera2CameraControl.g = null;
                    if (completer != null) {
                        completer.a(null);
                    }
                    return false;
                }
            }
        }
        // Returns false on every path, whether or not a match completed g.
        return false;
    }

    public /* synthetic */ CaptureCompletionListener(Camera2CameraControl camera2CameraControl) {
        this.control = camera2CameraControl;
    }
}
