// Stand-in for CameraX, which no registry serves: only the members the app calls. The device has a
// front and a back lens (only the back one has a flash); the preview shows the lens's plain colour
// and a capture writes a JPEG of that colour to the requested file.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ProcessCameraProvider {
    public static final int FRONT_COLOR = 0xFF3060C0;
    public static final int BACK_COLOR = 0xFFC06030;

    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final List<UseCase> bound = new ArrayList<>();

    public static int colorOf(int lensFacing) {
        return lensFacing == CameraSelector.LENS_FACING_FRONT ? FRONT_COLOR : BACK_COLOR;
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    public boolean hasCamera(CameraSelector selector) {
        return true;
    }

    /** Binds to the required lens, or to the back lens when the selector names none. */
    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        int lens = selector.lensFacing != null ? selector.lensFacing : CameraSelector.LENS_FACING_BACK;
        for (UseCase useCase : useCases) {
            useCase.bind(lens);
        }
        bound.addAll(Arrays.asList(useCases));
        return () -> () -> lens == CameraSelector.LENS_FACING_BACK;
    }

    public void unbindAll() {
        for (UseCase useCase : bound) {
            useCase.bind(null);
        }
        bound.clear();
    }
}
