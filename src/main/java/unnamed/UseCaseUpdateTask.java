/*
 * Applies an update of one use case to the camera implementation. It logs the update through n,
 * passes a key built from f() and the use case's hash code, together with k, to a.h, and finally
 * calls y().
 */
package unnamed;

import androidx.camera.camera2.internal.Camera2CameraImpl;
import androidx.camera.core.UseCase;

import java.util.Objects;

public final class UseCaseUpdateTask implements Runnable {
    public final /* synthetic */ Camera2CameraImpl cameraImpl;
    public final /* synthetic */ UseCase useCase;

    @Override // java.lang.Runnable
    public final void run() {
        Camera2CameraImpl camera2CameraImpl = this.cameraImpl;
        UseCase useCase = this.useCase;
        // A null camera fails here with a NullPointerException before anything is logged.
        Objects.requireNonNull(camera2CameraImpl);
        camera2CameraImpl.n("Use case " + useCase + " UPDATED", null);
        // Runs before y(), so whatever y() does comes after this call.
        camera2CameraImpl.a.h(useCase.f() + useCase.hashCode(), useCase.k);
        camera2CameraImpl.y();
    }

    public /* synthetic */ UseCaseUpdateTask(Camera2CameraImpl camera2CameraImpl, UseCase useCase) {
        this.cameraImpl = camera2CameraImpl;
        this.useCase = useCase;
    }
}
