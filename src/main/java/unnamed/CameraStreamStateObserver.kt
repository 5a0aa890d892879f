/*
 * Keeps the frozen-frame overlay previewStubView in step with the preview's stream state. The
 * overlay is hidden while streaming; otherwise it is shown fully opaque and then faded to half
 * opacity over 500 ms.
 */
package unnamed

import android.view.View
import androidx.camera.view.PreviewView
import androidx.lifecycle.Observer
import com.norvenia.camera.CameraFragment

class CameraStreamStateObserver(
    private val cameraFragment: CameraFragment
) : Observer<PreviewView.StreamState> {
    override fun onChanged(streamState: PreviewView.StreamState?) {
        val f = cameraFragment
        if (streamState == PreviewView.StreamState.STREAMING) {
            f.previewStubView?.visibility = View.GONE
        } else {
            // The animator is cancelled first so the capture fade-in started by
            // CameraClickListener stops changing imageAlpha. A null state also lands in this
            // branch.
            f.progressAnimator?.cancel()

            // Show the frozen frame while the preview is not streaming
            f.previewStubView?.imageAlpha = 255
            f.previewStubView?.alpha = 1f
            f.previewStubView?.visibility = View.VISIBLE

            f.previewStubView?.animate()?.run {
                alpha(0.5f)
                duration = 500
                start()
            }
        }
    }
}
