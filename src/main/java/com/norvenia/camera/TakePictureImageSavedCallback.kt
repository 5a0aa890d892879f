/*
 * Receives CameraX's result of saving a captured picture into imageFile and reports it back to the
 * fragment that started the capture.
 */
package com.norvenia.camera

import android.net.Uri
import android.util.Log
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import com.informe.halloween.R
import com.norvenia.photolab.utils.Utils
import com.norvenia.stickers.utils.UtilsCommon
import com.norvenia.stickers.utils.toast.ToastType
import java.io.File

/** Hands the saved picture to the camera's host; either way the controls come back on. */
class TakePictureImageSavedCallback(
    private val cameraFragment: CameraFragment,
    private val imageFile: File,
    private val fromCamera: Boolean
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
        // The fragment may be finishing or destroyed by the time saving ends; nothing is then
        // updated or passed on.
        if (UtilsCommon.isDead(cameraFragment)) return
        cameraFragment.updateControls(true)
        // When CameraX gives no saved Uri, the Uri of imageFile is used instead; fromCamera is
        // passed on as the second argument.
        cameraFragment.cameraCallback?.onPhotoTaken(outputFileResults.savedUri ?: Uri.fromFile(imageFile), fromCamera)
    }

    override fun onError(exception: ImageCaptureException) {
        // Logging comes before the liveness check, so a failure is recorded even when the screen
        // is gone.
        Log.e(CameraFragment.TAG, "Photo capture failed", exception)
        if (UtilsCommon.isDead(cameraFragment)) return
        cameraFragment.updateControls(true)
        Utils.showToast(cameraFragment.requireContext(), R.string.error_camera_busy, ToastType.ERROR)
    }
}
