/*
 * Shows a camera in a child container under a hidden, pressed-colour overlay, with the layout
 * built in code. On view creation it reattaches itself as the callback of any restored camera and
 * asks for camera and storage permissions together. startCamera then adds the CameraFragment at
 * most once. A photo taken goes to AsyncPhotoChooseProcessor with PhotoChooserProcessCallback, and
 * the processing flag lets only the first one through.
 */
package com.norvenia.photolab.fragments

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.result.ActivityResultCallback
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.informe.halloween.R
import com.norvenia.camera.CameraCallback
import com.norvenia.camera.CameraFragment
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.utils.AsyncPhotoChooseProcessor
import com.norvenia.photolab.utils.PermissionHelper
import com.norvenia.photolab.utils.Utils
import com.norvenia.stickers.utils.UtilsCommon
import com.norvenia.stickers.utils.toast.ToastType
import unnamed.CameraPermissionCallback
import unnamed.PhotoChooserProcessCallback

/**
 * The camera inside the photo chooser: the camera (CameraFragment) under an overlay that
 * shows while the app bar is collapsed. Camera and storage permissions are asked when it opens; a
 * photo taken is cached into the chooser's model and handed to the client.
 */
class PhotoChooserCameraPreviewFragment : ToolbarFragment(), CameraCallback {

    companion object {
        @JvmField
        val TAG: String = UtilsCommon.getTag(PhotoChooserCameraPreviewFragment::class.java.simpleName)
    }

    @JvmField
    var client: PhotoChooserPagerFragment.PhotoChooserClient? = null

    @JvmField
    var mTemplate: TemplateModel? = null

    var collapsed: Boolean? = null
    var expanded: Boolean? = null
    var expandedRatio = 1f
    /**
     * Assigned in onCreateView; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var overlayView: View
    /**
     * While true, onPhotoTaken drops any further photo, so a double capture starts only one
     * processing run.
     */
    var processing = false
    var capturedPhoto: Uri? = null
    private lateinit var permissionHelper: PermissionHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mTemplate = requireArguments().getParcelable(TemplateModel.EXTRA)
        permissionHelper = PermissionHelper(this)
    }

    /**
     * The container is added first so the overlay, added after it, draws on top of the camera.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val frame = FrameLayout(requireContext())
        frame.addView(FrameLayout(requireContext()).apply { id = R.id.photo_chooser_camera_container })
        overlayView = View(requireContext()).apply {
            setBackgroundResource(R.color.photo_chooser_pressed)
            // Starts gone, so the camera is visible until something shows the overlay.
            visibility = View.GONE
        }
        frame.addView(overlayView)
        return frame
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A camera restored by the child fragment manager is a new instance, so its callback is
        // set again; on a first creation there is no camera yet and this does nothing.
        getCameraFragment()?.cameraCallback = this
        requestPermissions()
    }

    /**
     * The cast to a Map callback is unchecked because generic types are erased at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    fun requestPermissions() {
        permissionHelper.requestPermissions(
            arrayOf(Manifest.permission.CAMERA, PermissionHelper.STORAGE_PERMISSION), true,
            CameraPermissionCallback(this) as ActivityResultCallback<Map<String, Boolean>>
        )
    }

    fun getCameraFragment(): CameraFragment? =
        childFragmentManager.findFragmentById(R.id.photo_chooser_camera_container) as? CameraFragment

    /** Shows the camera once its permission is granted. */
    fun startCamera() {
        // Returns when the fragment is dead or a camera already exists, so repeated permission
        // results add only one camera.
        if (UtilsCommon.isDead(this) || getCameraFragment() != null) return
        // The callback is set before the commit so the camera can report from its first event.
        childFragmentManager.beginTransaction().replace(R.id.photo_chooser_camera_container, CameraFragment().also { it.cameraCallback = this }).commit()
    }

    fun onPhotoTaken(uri: Uri) {
        if (processing) return
        processing = true
        capturedPhoto = uri
        AsyncPhotoChooseProcessor.process(requireActivity(), lifecycleScope, uri, true, PhotoChooserProcessCallback(this, uri))
    }

    // The camera's host: it hands over the photo taken and checks the permissions asked above.
    override fun onPhotoTaken(photoUri: Uri, isLastFacingFront: Boolean) = onPhotoTaken(photoUri)

    /**
     * True only when every passed permission is granted, and true when none are passed; with
     * force, any missing one re-asks for both camera and storage, not just those passed.
     */
    override fun checkPermissions(force: Boolean, vararg permissions: String): Boolean =
        permissions.all { ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED }
            .also { if (!it && force) requestPermissions() }

    override fun requestPermission(force: Boolean, permission: String): Boolean = checkPermissions(force, permission)

    /**
     * The camera's remaining events need no action from this host.
     */
    override fun onCameraClosed() {}

    override fun onCameraReady() {}

    override fun getOverlayUri(): Uri? = null

    override fun openGallery() {}

    override fun onControlClicked() {}

    /**
     * Uses the passed Context rather than reading the fragment's own, so it does not need this
     * fragment to be attached.
     */
    fun showNoFaceError(context: Context) {
        Utils.showToast(context, R.string.photo_chooser_no_face, ToastType.ERROR)
    }
}
