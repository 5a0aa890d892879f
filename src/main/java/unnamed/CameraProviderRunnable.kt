/*
 * Finishes camera setup once the ProcessCameraProvider future is ready: it stores the provider on
 * the fragment, picks a default lens, sets hasFrontCamera and binds the use cases.
 */
package unnamed

import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.common.util.concurrent.ListenableFuture
import com.norvenia.camera.CameraFragment

class CameraProviderRunnable(
    private val cameraFragment: CameraFragment,
    private val cameraProviderFuture: ListenableFuture<ProcessCameraProvider>
) : Runnable {
    override fun run() {
        val f = cameraFragment

        // get() blocks until the future completes and throws if the future failed, and in that
        // case the rest of setup is skipped.
        f.cameraProvider = cameraProviderFuture.get()

        // whether the device has a lens that the selector matches
        val isFrontCameraAvailable: Boolean = f.cameraProvider?.let {
            try {
                it.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)
            } catch (e: IllegalArgumentException) {
                false
            }
        } ?: false

        // Front becomes the default only when no lens has been chosen yet, so an earlier choice,
        // such as one made with the switch button, is kept.
        if (null == f.lensFacing && isFrontCameraAvailable) {
            f.lensFacing = CameraSelector.LENS_FACING_FRONT
        }

        f.hasFrontCamera = if (isFrontCameraAvailable) {
            f.cameraProvider?.let {
                try {
                    it.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)
                } catch (e: IllegalArgumentException) {
                    false
                }
            } ?: false
        } else {
            false
        }

        // Binding runs last so that it sees the final lensFacing.
        f.bindUseCases()
    }

}
