/*
 * Fails a pending image capture by handing an ImageCaptureException to the callback's val$d.b. The
 * exception carries error code 4 and a message that names this ImageCapture as not bound to a
 * valid camera.
 */
package unnamed;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCapture$3;
import androidx.camera.core.ImageCaptureException;

import java.util.Objects;

public final class ImageCaptureNotBoundTask implements Runnable {
    public final /* synthetic */ ImageCapture.OnImageCapturedCallback callback;
    public final /* synthetic */ ImageCapture imageCapture;

    @Override // java.lang.Runnable
    public final void run() {
        ImageCapture imageCapture = this.imageCapture;
        ImageCapture.OnImageCapturedCallback callback = this.callback;
        // The callback must be an ImageCapture$3; any other implementation fails the cast when the
        // task runs.
        Objects.requireNonNull(imageCapture);
        ((ImageCapture$3) callback).val$d.b(new ImageCaptureException(4, "Not bound to a valid Camera [" + imageCapture + "]", null));
    }

    public /* synthetic */ ImageCaptureNotBoundTask(ImageCapture imageCapture, ImageCapture.OnImageCapturedCallback callback) {
        this.imageCapture = imageCapture;
        this.callback = callback;
    }
}
