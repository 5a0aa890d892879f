/*
 * Reacts to a session error for an ImageCapture on the main thread. It clears the capture's F, C
 * and D fields and calls a() on the former F surface. Then, if a() on the capture is non-null and
 * c() still equals the stored camera id, it rebuilds B with v(...), copies B.d() into k and calls
 * j().
 */
package unnamed;


import android.util.Size;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.impl.DeferrableSurface;
import androidx.camera.core.impl.ImageCaptureConfig;
import androidx.camera.core.impl.SessionConfig;
import androidx.camera.core.impl.utils.Threads;

import java.util.Objects;

public final class ImageCaptureErrorListener implements SessionConfig.ErrorListener {
    public final ImageCapture imageCapture;
    public final String cameraId;
    public final ImageCaptureConfig config;
    public final Size resolution;

    public ImageCaptureErrorListener(ImageCapture imageCapture,
                                     String cameraId,
                                     ImageCaptureConfig config,
                                     Size resolution) {
        this.imageCapture = imageCapture;
        this.cameraId = cameraId;
        this.config = config;
        this.resolution = resolution;
    }

    @Override
    public final void onError(SessionConfig config, SessionConfig.SessionError sessionError) {
        ImageCapture imageCapture = this.imageCapture;
        String cameraId = this.cameraId;
        ImageCaptureConfig imageCaptureConfig = this.config;
        Size targetResolution = this.resolution;

        // checkMainThread throws when called off the main thread, so none of the field changes
        // below happen there.
        Threads.checkMainThread();
        DeferrableSurface deferrableSurface = imageCapture.F;
        imageCapture.F = null;
        imageCapture.C = null;
        imageCapture.D = null;
        if (deferrableSurface != null) {
            deferrableSurface.a();
        }
        if (imageCapture.a() == null) {
            return;
        }
        // Objects.equals lets a null id match only a null c() result; a different camera skips the
        // rebuild, but the fields above stay cleared.
        if (Objects.equals(cameraId, imageCapture.c())) {
            imageCapture.B = imageCapture.v(cameraId, imageCaptureConfig, targetResolution);
            imageCapture.k = imageCapture.B.d();
            imageCapture.j();
        }
    }
}
