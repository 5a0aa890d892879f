/*
 * Routes clicks from a CameraFragment's controls: the shutter captures a photo into a newly
 * created file, the flash button cycles and saves the flash mode, the switch button flips the lens
 * and rebinds the camera, and the permission button asks for camera access. The listener keeps no
 * state of its own and reads and writes the fragment's fields. The frozen-frame overlay
 * previewStubView and f.progressAnimator are shared with CameraStreamStateObserver.
 */
package unnamed

import android.Manifest
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.drawable.RotateDrawable
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.core.content.ContextCompat
import com.informe.halloween.R
import com.norvenia.camera.CameraFragment
import com.norvenia.camera.TakePictureAnimatorListener
import com.norvenia.camera.TakePictureImageSavedCallback
import com.norvenia.photolab.utils.MediaStoreHelper
import com.norvenia.photolab.utils.Utils
import com.norvenia.stickers.utils.UtilsCommon
import com.norvenia.stickers.utils.toast.ToastType
import java.io.File

class CameraClickListener(
    private val cameraFragment: CameraFragment
) : View.OnClickListener {
    override fun onClick(view: View) {
        val f = cameraFragment
        // Nothing happens once the fragment is dead or has no cameraCallback. Otherwise the
        // callback hears about every click before any branch runs, even for views that match no
        // branch.
        if (UtilsCommon.isDead(f)) return
        val cameraCallback = f.cameraCallback ?: return
        cameraCallback.onControlClicked()
        // Views are matched against the fragment's button fields by equality, so a null field
        // never matches the clicked view.
        when (view) {
            f.makePhotoButton -> {
                // Controls go off before capture so a second tap cannot start another one. Only
                // the file-creation failure below turns them back on here.
                f.updateControls(false)
                // Without a bound camera the controls stay off; bindUseCases turns them on.
                val imageCapture = f.imageCapture ?: return

                val imageFile: File
                try {
                    imageFile = MediaStoreHelper.createImageFile(f.requireContext())
                } catch (ignored: Throwable) {
                    Utils.showToast(
                        f.context!!,
                        R.string.error_local_file_not_created,
                        ToastType.ERROR
                    )
                    f.updateControls(true)
                    return
                }

                val fromCamera = f.lensFacing == CameraSelector.LENS_FACING_FRONT
                val outputFileOptions = ImageCapture.OutputFileOptions.Builder(imageFile).build()

                // The overlay starts with imageAlpha 0 in a fully opaque, visible view. The
                // animator then raises imageAlpha from 0 to 255 over STARTUP_DELAY_MS, fading the
                // frozen frame in.
                f.previewStubView?.let {
                    // show the current (preview frozen) frame
                    it.setImageBitmap(f.previewView?.bitmap)
                    it.setImageAlpha(0)
                    it.setAlpha(1f)
                    it.visibility = View.VISIBLE

                    val progressAnimator =
                        ObjectAnimator.ofInt(it, "imageAlpha", 0, 255).apply {
                            duration = CameraFragment.STARTUP_DELAY_MS
                            interpolator = DecelerateInterpolator()
                            addListener(TakePictureAnimatorListener(f, it))
                            start()
                        }

                    // The animator is stored so CameraStreamStateObserver can cancel this fade
                    // when the stream state changes.
                    f.progressAnimator = progressAnimator
                }

                // The main executor makes TakePictureImageSavedCallback run on the main thread.
                imageCapture.takePicture(
                    outputFileOptions,
                    ContextCompat.getMainExecutor(f.requireContext()),
                    TakePictureImageSavedCallback(f, imageFile, fromCamera)
                )
            }
            f.flashButton -> {
                // The mode cycles from OFF to ON to AUTO and back to OFF; any other value is left
                // as it was.
                when (f.flashMode) {
                    ImageCapture.FLASH_MODE_OFF -> {
                        f.flashMode = ImageCapture.FLASH_MODE_ON
                    }
                    ImageCapture.FLASH_MODE_ON -> {
                        f.flashMode = ImageCapture.FLASH_MODE_AUTO
                    }
                    ImageCapture.FLASH_MODE_AUTO -> {
                        f.flashMode = ImageCapture.FLASH_MODE_OFF
                    }
                }

                // value stored in the preferences for the chosen flash mode
                val prefValue = when (f.flashMode) {
                    // For example, ON stores 2, AUTO stores 3, and OFF or any other value stores
                    // 0.
                    ImageCapture.FLASH_MODE_AUTO -> 3
                    ImageCapture.FLASH_MODE_ON -> 2
                    else -> 0
                }

                // The value is written under the key flash_mode in the preferences file named
                // CameraFragment.TAG, and apply() writes it without blocking.
                f.requireContext().getSharedPreferences(CameraFragment.TAG, Context.MODE_PRIVATE).edit()
                    .putInt("flash_mode", prefValue)
                    .apply()

                // Without a bound ImageCapture, the new mode lives only on the fragment and in the
                // saved preference.
                f.imageCapture?.let { capture ->
                    val flashMode = f.flashMode
                    if (flashMode != ImageCapture.FLASH_MODE_AUTO
                        && flashMode != ImageCapture.FLASH_MODE_ON
                        && flashMode != ImageCapture.FLASH_MODE_OFF
                    ) {
                        throw IllegalArgumentException("Invalid flash mode: $flashMode")
                    }
                    capture.flashMode = flashMode
                }

                f.updateControls(true)
            }
            f.switchCameraButton -> {
                f.progressBar?.visibility = View.VISIBLE

                val d = f.switchCameraButton?.drawable
                if (d is RotateDrawable) {
                    // Levels are chosen before lensFacing flips below. Leaving the front lens
                    // animates the level from 0 to 5000, and leaving any other lens animates it
                    // from 5000 to 10000, so two switches make one full pass over RotateDrawable's
                    // 0 to 10000 range.
                    ObjectAnimator.ofInt(
                        d,
                        "level",
                        if (f.lensFacing == CameraSelector.LENS_FACING_FRONT) 0 else 5000,
                        if (f.lensFacing == CameraSelector.LENS_FACING_FRONT) 5000 else 10000
                    ).apply {
                        duration = 700
                        interpolator = AccelerateDecelerateInterpolator()
                        start()
                    }
                }

                f.updateControls(false)

                // Anything other than front, including a null lensFacing, becomes front.
                f.lensFacing = if (f.lensFacing == CameraSelector.LENS_FACING_FRONT) {
                    CameraSelector.LENS_FACING_BACK
                } else {
                    CameraSelector.LENS_FACING_FRONT
                }

                // Only the bitmap is refreshed here; CameraStreamStateObserver shows and fades the
                // overlay as the rebound stream changes state.
                f.previewStubView?.let {
                    // show the current (preview frozen) frame
                    it.setImageBitmap(f.previewView?.bitmap)
                }

                f.bindUseCases()
            }
            else -> {
                // The permission button asks the callback for the CAMERA permission. Any other
                // unmatched view gets nothing beyond onControlClicked.
                if (view.id == R.id.permission_camera_button) {
                    f.cameraCallback!!.requestPermission(true, Manifest.permission.CAMERA)
                }
            }
        }
    }

}
