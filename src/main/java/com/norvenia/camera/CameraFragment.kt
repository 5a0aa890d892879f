/*
 * Runs a camera screen: it shows a CameraX preview with capture, flash and lens controls, falls
 * back to a permission panel when access is missing, and cycles through downloaded tutorial hints
 * while the fragment is started. onCreateView inflates a theme-chosen layout, finds the views and,
 * if the callback grants permissions, calls initCameraX. That method restores the flash mode and
 * requests the ProcessCameraProvider asynchronously, handing the future to CameraProviderRunnable
 * on the main executor. bindUseCases then binds preview and capture to the fragment lifecycle.
 * lensFacing, flashMode and targetRotation are only read when bindUseCases builds new use cases,
 * so changes to them need a rebind to take full effect.
 */
package com.norvenia.camera

import android.Manifest
import android.animation.ObjectAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.OrientationEventListener
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ViewAnimator

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.util.Pair
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.FutureTarget
import com.google.common.util.concurrent.ListenableFuture
import com.informe.halloween.R
import com.norvenia.photolab.controls.ProportionalFrameLayout
import com.norvenia.photolab.fragments.ToolbarFragment
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.stickers.gif.GifDrawable
import com.norvenia.stickers.utils.UtilsCommon
import com.norvenia.stickers.utils.toast.ToastType

import icepick.State
import unnamed.CameraClickListener
import unnamed.CameraProviderRunnable
import unnamed.CameraStreamStateObserver

/**
 * View fields stay null until onCreateView fills them, and many methods dereference them with !!,
 * so those methods may only run after the view exists.
 */
class CameraFragment : ToolbarFragment() {
    /**
     * Created in onCreateView and switched on and off in onStart and onStop, which run after the
     * view is created.
     */
    private lateinit var orientationEventListener: OrientationEventListener
    var previewLayout: ProportionalFrameLayout? = null
    var modeSwitcher: ViewAnimator? = null
    var previewView: PreviewView? = null
    var previewStubView: ImageView? = null
    var progressBar: View? = null

    var progressAnimator: ObjectAnimator? = null

    private var permissionView: View? = null

    var makePhotoButton: ImageView? = null
    var flashButton: ImageView? = null
    var switchCameraButton: ImageView? = null
    private var galleryControl: TextView? = null
    private var galleryControlNoPerms: TextView? = null

    /**
     * updateControls removes this runnable from makePhotoButton's queue before it sets a state,
     * which cancels any pending re-enable.
     */
    private val retryRunnable = CameraRetryRunnable()
    private val controlClickListener = CameraClickListener(this)

    /**
     * Saved and restored by Icepick. While null, no lens requirement is added to the selector.
     */
    @JvmField
    @State
    var lensFacing: Int? = null
    /**
     * updateControls keeps the switch-camera button disabled while this is false.
     */
    var hasFrontCamera: Boolean = false

    /**
     * The latest rotation from the orientation listener. It stays null until the first known
     * orientation arrives, and it is applied to each ImageCapture that bindUseCases builds.
     */
    private var targetRotation: Int? = null

    private var previewOverlay: ImageSwitcher? = null
    private var controlTintColor: Int = 0
    private var overlayTouchListener: View.OnTouchListener? = null
    private var tutorialController: CameraTutorialController? = null
    var cameraCallback: CameraCallback? = null

    /**
     * Holds an ImageCapture flash constant. initCameraX loads it from preferences, bindUseCases
     * passes it to the capture builder, and updateControls picks the flash icon from it.
     */
    var flashMode = ImageCapture.FLASH_MODE_OFF
    private var preview: Preview? = null
    var imageCapture: ImageCapture? = null
    private var camera: Camera? = null

    /**
     * Must be set before bindUseCases runs. The exception for a missing provider is thrown outside
     * the try, so it reaches the caller.
     */
    var cameraProvider: ProcessCameraProvider? = null

    /**
     * Builds a fresh Preview and ImageCapture on each call from the current lensFacing, flashMode
     * and targetRotation. On success it hides the progress bar, enables the controls and notifies
     * the callback. On failure it logs the error and shows a camera-busy toast, and the controls
     * keep their previous state.
     */
    fun bindUseCases() {
        val cameraProvider = this.cameraProvider ?: throw IllegalStateException("Camera initialization failed.")

        val cameraSelector = CameraSelector.Builder()
        lensFacing?.let { cameraSelector.requireLensFacing(it) }

        // Releases the use cases bound by an earlier call, so a rebind with another lens or flash
        // mode starts from nothing bound.
        cameraProvider.unbindAll()

        val previewBuilder = Preview.Builder()
        preview = previewBuilder.build()

        val imageCaptureBuilder = ImageCapture.Builder()
        imageCaptureBuilder.setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
        imageCaptureBuilder.setFlashMode(flashMode)
        // Before the first orientation event this is skipped and CameraX uses its default
        // rotation.
        targetRotation?.let { value -> imageCaptureBuilder.setTargetRotation(value) }
        imageCapture = imageCaptureBuilder.build()

        try {
            preview?.setSurfaceProvider(previewView?.surfaceProvider)
            // Binding to the fragment as lifecycle owner lets CameraX open and close the camera
            // together with the fragment's lifecycle.
            camera = cameraProvider.bindToLifecycle(this, cameraSelector.build(), preview, imageCapture)
            progressBar!!.visibility = View.GONE

            updateControls(true)

            cameraCallback?.onCameraReady()
        } catch (exc: Exception) {
            Log.e(TAG, "Use case binding failed", exc)
            // context!! would throw on a detached fragment, so the toast is guarded by the isDead
            // check.
            if (!UtilsCommon.isDead(this)) {
                Utils.showToast(context!!, R.string.error_camera_busy, ToastType.ERROR)
            }
        }
    }

    /**
     * Returns at once when the fragment is dead or its views are not found yet. Otherwise it
     * switches the UI from the permission panel to the camera controls and shows the progress bar
     * until binding finishes. Called from onCreateView and from onResume after camera permission
     * is granted.
     */
    fun initCameraX() {
        if (UtilsCommon.isDead(this) || progressBar == null) return

        updateGalleryControls(false)
        progressBar!!.visibility = View.VISIBLE
        permissionView!!.visibility = View.GONE
        makePhotoButton!!.visibility = View.VISIBLE
        switchCameraButton!!.visibility = View.VISIBLE
        flashButton!!.visibility = View.VISIBLE
        previewView!!.visibility = View.VISIBLE
        previewOverlay?.let { imageSwitcher ->
            imageSwitcher.visibility = View.VISIBLE
            imageSwitcher.setOnTouchListener(overlayTouchListener)
        }

        val ctx = requireContext()

        // Stored values: 2 = on, 3 = auto, anything else = off
        flashMode = ctx.getSharedPreferences(TAG, Context.MODE_PRIVATE)
            .getInt("flash_mode", 0).let {
                // A missing key reads as 0 and falls to the else branch, so the flash is off by
                // default.
                when (it) {
                    2 -> ImageCapture.FLASH_MODE_ON
                    3 -> ImageCapture.FLASH_MODE_AUTO
                    else -> ImageCapture.FLASH_MODE_OFF
                }
            }

        val cameraProviderFuture: ListenableFuture<ProcessCameraProvider> = ProcessCameraProvider.getInstance(ctx)
        // The listener runs on the main thread, so the runnable can touch views and bind use cases
        // directly.
        cameraProviderFuture.addListener(CameraProviderRunnable(this, cameraProviderFuture), ContextCompat.getMainExecutor(ctx))
    }

    /**
     * Shows exactly one of the two gallery controls. It does nothing when the no-permissions
     * control is absent, and it assumes galleryControl is present whenever that control is.
     */
    fun updateGalleryControls(noPermissions: Boolean) {
        galleryControlNoPerms?.let {
            it.visibility = if (noPermissions) View.VISIBLE else View.GONE
            galleryControl!!.visibility = if (noPermissions) View.GONE else View.VISIBLE
        }
    }

    /**
     * The flash button is enabled only when the bound camera reports a flash unit. While camera is
     * null, before the first successful bind, the flash stays disabled even when enabled is true.
     * The icon is refreshed only on enable; for example FLASH_MODE_AUTO gives the auto icon and
     * FLASH_MODE_ON falls into the else branch.
     */
    fun updateControls(enabled: Boolean) {
        makePhotoButton!!.removeCallbacks(retryRunnable)
        makePhotoButton!!.isEnabled = enabled
        val flashControlAvailable = enabled && (camera?.let { it.cameraInfo?.hasFlashUnit() } ?: false)
        flashButton!!.isEnabled = flashControlAvailable
        switchCameraButton!!.isEnabled = enabled && hasFrontCamera

        if (enabled) {
            val imageResource = when (flashMode) {
                ImageCapture.FLASH_MODE_OFF -> R.drawable.camera_ic_flash_off
                ImageCapture.FLASH_MODE_AUTO -> R.drawable.camera_ic_flash_auto
                else -> R.drawable.camera_ic_flash_on
            }
            flashButton!!.setImageResource(imageResource)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val activity: FragmentActivity? = getActivity()
        val context: Context = getContext()!!

        val layoutResId = context.theme.let {
            val value = TypedValue()
            it.resolveAttribute(R.attr.cameraPreviewLayoutId, value, true)
            val layoutResId = value.resourceId

            // resourceId is 0 when the theme does not set the attribute to a resource, and then
            // the full preview layout is used.
            return@let if (layoutResId == 0) R.layout.camera_fragment_cam_preview_full else layoutResId
        }

        // Keeps the capture rotation in line with the device orientation
        orientationEventListener = object : OrientationEventListener(context) {
            override fun onOrientationChanged(orientation: Int) {
                if (orientation == ORIENTATION_UNKNOWN) return
                // Example: a reading of 100 degrees gives ROTATION_270 and 200 gives ROTATION_180.
                // Readings from 315 to 359 and from 0 to 44 both fall to ROTATION_0.
                val rotation = when (orientation) {
                    in 45 until 135 -> Surface.ROTATION_270
                    in 135 until 225 -> Surface.ROTATION_180
                    in 225 until 315 -> Surface.ROTATION_90
                    else -> Surface.ROTATION_0
                }
                // Stored for the next bindUseCases and pushed into the current ImageCapture if one
                // exists, so the rotation follows the device without a rebind.
                targetRotation = rotation
                imageCapture?.targetRotation = rotation
            }
        }
        val view: View = inflater.inflate(layoutResId, container, false)

        // This stores a color resource id, not a color value, with the same zero fallback as the
        // layout. It is resolved later through getColorStateList.
        controlTintColor = context.theme.let {
            val value = TypedValue()
            it.resolveAttribute(R.attr.cameraControlBtnColorResId, value, true)
            val layoutResId = value.resourceId

            return@let if (layoutResId == 0) R.color.camera_control_btn else layoutResId
        }

        previewLayout = view.findViewById(R.id.proportionalFrameLayout)
        modeSwitcher = view.findViewById(R.id.mode_switcher)
        previewView = view.findViewById(R.id.previewView)
        previewStubView = view.findViewById(R.id.previewStubView)
        // COMPATIBLE mode makes PreviewView render through a TextureView.
        previewView?.let { it.implementationMode = PreviewView.ImplementationMode.COMPATIBLE }
        progressBar = view.findViewById(R.id.cam_progress)
        // The cast requires cam_progress in every layout variant to be a ProgressBar.
        Utils.tintProgressBar(progressBar as ProgressBar)

        val closeButton = view.findViewById<View>(R.id.close_button)
        closeButton?.setOnClickListener(CloseClickListener(activity))

        // overlay
        val overlay: Uri? = cameraCallback?.getOverlayUri()
        previewOverlay = view.findViewById(R.id.preview_overlay)
        // The overlay comes from cameraCallback, so the callback must be set before onCreateView
        // for the overlay to appear. The image goes into the switcher's first child.
        if (previewOverlay != null && !UtilsCommon.isEmpty(overlay)) {
            Glide.with(this).load(overlay).into(previewOverlay!!.getChildAt(0) as ImageView)
        }

        permissionView = view.findViewById(R.id.permission_camera)

        // top buttons
        val cameraInfoButton = view.findViewById<ImageView>(R.id.control_info)
        val cameraHelpButton = view.findViewById<ImageView>(R.id.control_help)
        // Both top buttons are always hidden here, though they are still tinted below.
        cameraInfoButton.visibility = View.GONE
        cameraHelpButton.visibility = View.GONE

        // tutorial
        val glide = Glide.with(this)
        val neuroCameraTutorial = Settings.getNeuroCameraTutorial(context)
        val titleView: TextView? = view.findViewById(R.id.tutorial_title)
        val leftTextView: TextView? = view.findViewById(R.id.tutorial_hint_no)
        val rightTextView: TextView? = view.findViewById(R.id.tutorial_hint_yes)
        val contentView: View? = view.findViewById(R.id.tutorial_content)
        val leftImageView: ImageView? = view.findViewById(R.id.tutorial_hint_image_no)
        val rightImageView: ImageView? = view.findViewById(R.id.tutorial_hint_image_yes)
        // The tutorial runs only when the layout has all six views. Otherwise the controller is
        // null and onStart and onStop skip it.
        tutorialController = if (titleView != null && contentView != null && leftTextView != null && rightTextView != null
            && leftImageView != null && rightImageView != null) {
            CameraTutorialController(titleView, contentView, leftTextView, rightTextView, leftImageView, rightImageView,
                glide, neuroCameraTutorial)
        } else {
            null
        }

        makePhotoButton = view.findViewById(R.id.control_make_photo)
        flashButton = view.findViewById(R.id.control_flash)
        switchCameraButton = view.findViewById(R.id.control_switch)

        // Asserts the activity is attached. The tint calls below use it without further null
        // checks.
        activity!!
        cameraInfoButton.setImageTintList(
            ResourcesCompat.getColorStateList(activity.resources, controlTintColor, activity.theme)
        )
        cameraHelpButton.setImageTintList(
            ResourcesCompat.getColorStateList(activity.resources, controlTintColor, activity.theme)
        )
        flashButton?.setImageTintList(
            ResourcesCompat.getColorStateList(activity.resources, controlTintColor, activity.theme)
        )
        switchCameraButton?.setImageTintList(
            ResourcesCompat.getColorStateList(activity.resources, controlTintColor, activity.theme)
        )

        makePhotoButton?.setOnClickListener(controlClickListener)
        flashButton?.setOnClickListener(controlClickListener)
        switchCameraButton?.setOnClickListener(controlClickListener)
        // Unlike the other controls, the permission button is looked up with a non-null
        // expectation, so every layout must contain it.
        view.findViewById<View>(R.id.permission_camera_button).setOnClickListener(controlClickListener)
        galleryControl = view.findViewById(R.id.gallery_control)
        galleryControlNoPerms = view.findViewById(R.id.gallery_control_no_perms)

        val onClickListener = GalleryClickListener()
        galleryControl?.setOnClickListener(onClickListener)
        galleryControlNoPerms?.setOnClickListener(onClickListener)

        // The first call sets the flash icon from the current flashMode. updateControls(false)
        // then leaves the buttons disabled until bindUseCases enables them.
        onHiddenChanged(false)
        updateControls(false)

        // The camera starts only when the callback returns true. A null callback or false shows
        // the permission panel and hides the camera controls.
        if (cameraCallback?.checkPermissions(false, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE) == true) {
            initCameraX()
        } else {
            updateGalleryControls(true)
            permissionView?.visibility = View.VISIBLE
            makePhotoButton?.visibility = View.GONE
            switchCameraButton?.visibility = View.GONE
            flashButton?.visibility = View.GONE
            progressBar?.visibility = View.GONE
        }

        // Observing with viewLifecycleOwner ties the observer to the view, so it is dropped when
        // the view is destroyed.
        previewView?.previewStreamState?.observe(viewLifecycleOwner, CameraStreamStateObserver(this))

        return view
    }

    companion object {
        /**
         * TAG also names the SharedPreferences file that holds flash_mode, so renaming the class
         * changes where the flash setting is stored.
         */
        val TAG = KtUtils.getTag2(CameraFragment::class)
        const val STARTUP_DELAY_MS = 3000L
    }

    /**
     * Showing the fragment again re-enables the controls. Hiding it leaves them unchanged.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            updateControls(true)
        }
    }

    /**
     * Retries the camera only while the permission panel is showing, for example after the user
     * grants access outside the app. Only the CAMERA permission is checked here.
     */
    override fun onResume() {
        super.onResume()

        val pw = permissionView
        if (pw != null && pw.visibility == View.VISIBLE) {
            val context: Context = getContext()!!
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                initCameraX()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        tutorialController?.start()

        orientationEventListener.enable()
    }

    override fun onStop() {
        orientationEventListener.disable()
        tutorialController?.stop()
        super.onStop()
    }

    /**
     * Shows tutorials one after another. A background thread downloads each image pair through
     * Glide and posts UI work to a main-thread handler. Each start bumps a generation counter that
     * ends older threads. When downloads fail while offline, a Wi-Fi broadcast receiver restarts
     * the cycle once the device is back online.
     */
    inner class CameraTutorialController(
        private val mTitleView: TextView,
        private val mContentView: View,
        private val mLeftTextView: TextView,
        private val mRightTextView: TextView,
        private val mLeftImageView: ImageView,
        private val mRightImageView: ImageView,
        private val mGlide: RequestManager,
        private val tutorials: Array<Settings.PhotoChooserItem.NeuroCameraTutorial>?
    ) {
        private val handler: Handler = Handler(Looper.getMainLooper())
        /**
         * Written only by the worker thread. It is kept across stop and start, so a restart
         * resumes at the tutorial that was being preloaded.
         */
        private var tutorialIndex = 0
        @Volatile
        private var stopped = true
        @Volatile
        private var receiverRegistered = false
        /**
         * Each worker captures the value it was started with and stops as soon as a newer start
         * changes it.
         */
        @Volatile
        private var generation = 0
        private val wifiReceiver: BroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The receiver unregisters itself before restarting, so each registration causes
                // at most one restart.
                if (UtilsCommon.isOnline(context) && !stopped) {
                    context.unregisterReceiver(this)
                    receiverRegistered = false
                    this@CameraTutorialController.start()
                }
            }
        }

        private val intentFilter: IntentFilter = IntentFilter("android.net.wifi.STATE_CHANGE")

        /**
         * With null or empty tutorials it hides the views and starts no thread. The worker first
         * blocks until the current pair is downloaded. It then loops: it shows the pair, moves the
         * index on, starts downloading the next pair, sleeps for the display time and waits for
         * that pair. Any failed download ends the thread, after it registers for connectivity.
         */
        fun start() {
            if (UtilsCommon.isEmpty(tutorials)) {
                mTitleView.visibility = View.GONE
                mContentView.visibility = View.GONE
                return
            }
            stopped = false
            val gen = ++generation

            // some may be already loaded
            object : Thread("VM-CameraTutori") {
                /**
                 * This property shadows the controller's flag and adds the generation check, so
                 * every check inside run covers both stop and restart.
                 */
                private val stopped: Boolean
                    get() = this@CameraTutorialController.stopped || gen != generation

                override fun run() {
                    if (stopped) return

                    var tutorial = tutorials!![tutorialIndex]
                    if (this@CameraTutorialController.preloadPair(tutorial, true) == null) {
                        // Registration is refused when the device is online or the fragment is
                        // gone. The content is then hidden, since no restart will come.
                        if (!registerWifiReceiver()) {
                            if (!stopped) {
                                handler.post(TutorialPreloadRunnable())
                            }
                        }
                        return
                    }

                    while (!stopped) {
                        if (!stopped) {
                            handler.post(TutorialShowRunnable(tutorial))
                        }

                        // For example, durationSec 4 gives a deadline 4000 ms from now.
                        val end = System.currentTimeMillis() + (1000L * tutorial.durationSec).toLong()

                        // With 3 tutorials, index 2 wraps to (1 + 2) % 3 = 0.
                        val nextTutorialIndex = (1 + this@CameraTutorialController.tutorialIndex) % tutorials!!.size
                        this@CameraTutorialController.tutorialIndex = nextTutorialIndex
                        tutorial = tutorials!![nextTutorialIndex]

                        val prePair = this@CameraTutorialController.preloadPair(tutorial, false)
                        if (stopped) return

                        // The loop sleeps the remaining time and swallows interrupts, then sleeps
                        // again. It leaves once 50 ms or less remain.
                        while (end - System.currentTimeMillis() > 50) {
                            try {
                                Thread.sleep(end - System.currentTimeMillis())
                            } catch (ignored: Throwable) {
                            }
                        }

                        if (stopped) return

                        // The next pair downloads during the display wait. These blocking gets
                        // only wait for what is left, and a failure ends the cycle.
                        if (!this@CameraTutorialController.isTargetLoaded(prePair!!.first) || !this@CameraTutorialController.isTargetLoaded(prePair.second)) {
                            registerWifiReceiver()
                            return
                        }
                    }
                }
            }.start()
        }

        /**
         * Sets the flag that the worker, the receiver and registerWifiReceiver all check. The
         * receiver is unregistered only when it is registered and the fragment still has a
         * context.
         */
        fun stop() {
            stopped = true
            if (receiverRegistered) {
                val context = context
                if (context != null) {
                    context.unregisterReceiver(wifiReceiver)
                    receiverRegistered = false
                }
            }
        }

        /**
         * Returns true only when a receiver was registered, which requires the controller to be
         * running, the fragment to be alive and the device to be offline.
         */
        private fun registerWifiReceiver(): Boolean {
            if (stopped) return false
            val context = context
            if (UtilsCommon.isDead(context) || UtilsCommon.isOnline(context!!)) {
                return false
            }
            context.registerReceiver(wifiReceiver, intentFilter)
            receiverRegistered = true
            return true
        }

        private fun isTargetLoaded(target: FutureTarget<*>): Boolean {
            // Blocks the calling thread until the download ends, so this must not run on the main
            // thread. A target that is already done returns its result at once.
            try {
                // Any Throwable from get, such as a failed download or an interrupt, counts as not
                // loaded, the same as a null result.
                if (target.get() == null) {
                    return false
                }
            } catch (ex: Throwable) {
                ex.printStackTrace()
                return false
            }

            return true
        }

        /**
         * Starts both downloads. With checkLoaded false it returns the pending pair at once. With
         * true it blocks, returns null if either image fails and skips the right check once the
         * left one fails.
         */
        private fun preloadPair(tutorial: Settings.PhotoChooserItem.NeuroCameraTutorial, checkLoaded: Boolean): Pair<FutureTarget<*>, FutureTarget<*>>? {
            val left = loadTarget(tutorial.imageLeftUrl)
            val right = loadTarget(tutorial.imageRightUrl)
            if (!checkLoaded || isTargetLoaded(left) && isTargetLoaded(right)) {
                return Pair(left, right)
            }

            return null
        }

        /**
         * The DATA disk strategy caches the source bytes, which loadImage's requests with the same
         * strategy can reuse.
         */
        private fun loadTarget(url: String?): FutureTarget<*> {
            return mGlide.downloadOnly()
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .submit()
        }

        /**
         * Picks the GIF pipeline when Utils.isGif accepts the extension taken from the URL, and
         * otherwise loads a static bitmap.
         */
        private fun loadImage(imageView: ImageView, url: String?) {
            val ext = MimeTypeMap.getFileExtensionFromUrl(url)
            if (Utils.isGif(ext)) {
                mGlide.`as`(GifDrawable::class.java)
                    .load(url)
                    .dontTransform()
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(imageView)
            } else {
                mGlide.asBitmap()
                    .load(url)
                    .dontAnimate()
                    .dontTransform()
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(imageView)
            }
        }

        /**
         * Runs on the main thread and does nothing once the fragment's view is gone, because the
         * worker may post after the view is destroyed.
         */
        internal inner class TutorialShowRunnable(private val tutorial: Settings.PhotoChooserItem.NeuroCameraTutorial) : Runnable {

            override fun run() {
                view ?: return

                loadImage(mLeftImageView, tutorial.imageLeftUrl)
                loadImage(mRightImageView, tutorial.imageRightUrl)

                mTitleView.text = tutorial.title

                mContentView.visibility = View.VISIBLE
                mLeftTextView.text = tutorial.textLeft
                mRightTextView.text = tutorial.textRight
            }
        }

        /**
         * Hides the tutorial content when the first pair failed and no connectivity restart is
         * pending.
         */
        internal inner class TutorialPreloadRunnable : Runnable {

            override fun run() {
                view ?: return

                mContentView.visibility = View.GONE
            }
        }
    }

    /**
     * Re-enables the controls. Because updateControls removes it first, a pending run is cancelled
     * whenever the state is set directly.
     */
    inner class CameraRetryRunnable : Runnable {

        override fun run() {
            updateControls(true)
        }
    }

    /**
     * Opens the gallery when the callback confirms storage permission. Otherwise it switches to
     * the no-permissions gallery control.
     */
    private inner class GalleryClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            if (cameraCallback?.checkPermissions(true, Manifest.permission.WRITE_EXTERNAL_STORAGE) == true) {
                cameraCallback?.openGallery()
            } else {
                updateGalleryControls(true)
            }
        }
    }

    /**
     * Finishes the activity captured in onCreateView. A null activity makes the click do nothing.
     */
    private inner class CloseClickListener(val activity: FragmentActivity?) : View.OnClickListener {

        override fun onClick(v: View) {
            activity?.finish()
        }
    }
}
