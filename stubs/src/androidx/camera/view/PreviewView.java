// Stand-in for CameraX, which no registry serves: only the members the app calls. The device has a
// front and a back lens (only the back one has a flash); the preview shows the lens's plain colour
// and a capture writes a JPEG of that colour to the requested file.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class PreviewView extends FrameLayout {
    private final MutableLiveData<StreamState> streamState = new MutableLiveData<>(StreamState.IDLE);
    private ImplementationMode implementationMode = ImplementationMode.PERFORMANCE;
    private Integer color;

    public enum ImplementationMode { PERFORMANCE, COMPATIBLE }

    public enum StreamState { IDLE, STREAMING }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImplementationMode getImplementationMode() {
        return implementationMode;
    }

    public void setImplementationMode(ImplementationMode mode) {
        implementationMode = mode;
    }

    public LiveData<StreamState> getPreviewStreamState() {
        return streamState;
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return request -> post(() -> {
            color = request.color;
            setBackgroundColor(request.color);
            streamState.setValue(StreamState.STREAMING);
        });
    }

    /** The frame shown, or null while nothing streams or the view has no size. */
    public Bitmap getBitmap() {
        if (color == null || getWidth() == 0 || getHeight() == 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }
}
