// Stand-in for CameraX, which no registry serves: only the members the app calls. The device has a
// front and a back lens (only the back one has a flash); the preview shows the lens's plain colour
// and a capture writes a JPEG of that colour to the requested file.
package androidx.camera.core;

/** What a bound preview hands its surface provider: the colour of the lens's frames. */
public final class SurfaceRequest {
    public final int color;

    public SurfaceRequest(int color) {
        this.color = color;
    }
}
