/*
 * Runs a fixed teardown sequence for one capture session on a Camera2CameraImpl. It removes the
 * session from the camera's s collection, calls t(session, false) and keeps its future, and calls
 * a() on the deferred surface. These steps run in that order on whichever thread runs this
 * Runnable; only onDone is deferred.
 */
package unnamed;

import androidx.camera.core.impl.utils.executor.CameraXExecutors;

import androidx.camera.camera2.internal.Camera2CameraImpl;
import androidx.camera.camera2.internal.CaptureSession;
import androidx.camera.core.impl.DeferrableSurface;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.core.impl.utils.futures.ListFuture;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Arrays;
import java.util.concurrent.Executor;

public final class CaptureSessionCloser implements Runnable {
    public final Camera2CameraImpl camera;
    public final CaptureSession session;
    public final DeferrableSurface surface;
    public final Runnable onDone;

    public CaptureSessionCloser(Camera2CameraImpl camera, CaptureSession session, DeferrableSurface surface, Runnable onDone) {
        this.camera = camera;
        this.session = session;
        this.surface = surface;
        this.onDone = onDone;
    }

    @Override
    public final void run() {
        Camera2CameraImpl camera2Impl = this.camera;
        CaptureSession session = this.session;
        DeferrableSurface deferred = this.surface;
        Runnable onDone = this.onDone;

        camera2Impl.s.remove(session);
        ListenableFuture<Void> future = camera2Impl.t(session, false);
        // a() is called before d() is read, so the future joined below is the one obtained after
        // that call.
        deferred.a();
        // onDone waits on a ListFuture built from both the t(...) future and d(), so it runs only
        // after that list future completes, on the CameraXExecutors.directExecutor() executor.
        ListenableFuture future2 = Futures.h(Arrays.asList(new ListenableFuture[]{future, deferred.d()}));
        // The direct executor runs onDone on the thread that completes the last of the two
        // futures, with no extra hop.
        Executor executor = CameraXExecutors.directExecutor();
        ((ListFuture) future2).e.d(onDone, executor);
    }
}
