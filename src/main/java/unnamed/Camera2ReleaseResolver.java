/*
 * Attaches a release completer to a Camera2 camera when a CallbackToFutureAdapter future is built.
 */
package unnamed;

import androidx.core.util.Preconditions;

import androidx.camera.camera2.internal.Camera2CameraImpl;
import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class Camera2ReleaseResolver implements CallbackToFutureAdapter.Resolver {
    public final Camera2CameraImpl camera;

    public Camera2ReleaseResolver(Camera2CameraImpl camera2CameraImpl) {
        this.camera = camera2CameraImpl;
    }

    @Override // androidx.concurrent.futures.CallbackToFutureAdapter.Resolver
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        Camera2CameraImpl camera2CameraImpl = this.camera;
        // Preconditions.checkState throws IllegalStateException if a completer is already stored,
        // so a second attach on the same camera fails here.
        Preconditions.checkState(camera2CameraImpl.o == null, "Camera can only be released once, so release completer should be null on creation.");
        camera2CameraImpl.o = completer;
        // The returned string only labels the future for debugging, for example
        // Release[camera=...] with the camera's toString.
        return "Release[camera=" + camera2CameraImpl + "]";
    }
}
