/*
 * Applies an on/off flag to a Camera2CameraControl when run. Nothing happens if field a already
 * equals the flag; otherwise the flag is stored and one of two branches runs. Turning on calls
 * c.u() once when b is set, then clears b. Turning off resets f to an empty builder under the e
 * lock and cancels any pending completer g.
 */
package unnamed;

import androidx.camera.camera2.impl.Camera2ImplConfig;
import androidx.camera.camera2.interop.Camera2CameraControl;
import androidx.concurrent.futures.CallbackToFutureAdapter$Completer;

public final class CameraControlActiveRunnable implements Runnable {
    public final Camera2CameraControl control;
    public final boolean enabled;

    public CameraControlActiveRunnable(Camera2CameraControl control, boolean enabled) {
        this.control = control;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        Camera2CameraControl control = this.control;
        boolean active = this.enabled;
        // Equal values return at once, so running this twice with the same flag has no effect the
        // second time.
        if (control.a != active) {
            control.a = active;
            if (active) {
                if (control.b) {
                    control.c.u();
                    control.b = false;
                }
            } else {
                synchronized (control.e) {
                    control.f = new Camera2ImplConfig.Builder();
                }
                CallbackToFutureAdapter$Completer<Void> completer = control.g;
                if (completer != null) {
                    StringHelperLibraryInternals.cancelCompleter("The camera control has became inactive.", completer);
                    control.g = null;
                }
            }
        }
    }
}
