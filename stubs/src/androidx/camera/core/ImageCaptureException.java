// Stand-in for CameraX, which no registry serves: only the members the app calls. The device has a
// front and a back lens (only the back one has a flash); the preview shows the lens's plain colour
// and a capture writes a JPEG of that colour to the requested file.
package androidx.camera.core;

public class ImageCaptureException extends Exception {
    public ImageCaptureException(String message, Throwable cause) {
        super(message, cause);
    }
}
