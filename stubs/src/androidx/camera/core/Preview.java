// Stand-in for CameraX, which no registry serves: only the members the app calls. The device has a
// front and a back lens (only the back one has a flash); the preview shows the lens's plain colour
// and a capture writes a JPEG of that colour to the requested file.
package androidx.camera.core;

import androidx.camera.lifecycle.ProcessCameraProvider;

public final class Preview extends UseCase {
    private SurfaceProvider surfaceProvider;

    public interface SurfaceProvider {
        void onSurfaceRequested(SurfaceRequest request);
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
        bind(boundLens);
    }

    @Override
    public void bind(Integer lensFacing) {
        super.bind(lensFacing);
        if (lensFacing != null && surfaceProvider != null) {
            surfaceProvider.onSurfaceRequested(new SurfaceRequest(ProcessCameraProvider.colorOf(lensFacing)));
        }
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
