/*
 * Abstract screen that lets the user shoot a photo in a camera fragment or pick one in a gallery
 * chooser fragment, runs the subclass's processPhoto on it, and hands the chosen crop models back
 * to the caller as the activity result. Both entry points store the choice in the @State pending
 * fields, show the progress bar and process asynchronously. They then clear the pending uri and
 * call the one-argument onImageSelected, which leads to returnResult. A pending choice still set
 * when the activity is created is replayed, and sessionId ties sticky uploader errors to this
 * screen.
 */
package com.norvenia.camera.activities

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.result.ActivityResultCallback
import androidx.core.util.Pair
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.lifecycleScope
import com.norvenia.photolab.utils.ErrorHandler
import com.informe.halloween.R
import com.norvenia.camera.CameraCallback
import com.norvenia.camera.CameraFragment
import com.norvenia.camera.fragment.CameraPhotoChooserFragment
import com.norvenia.kbd.activities.KbdResultActivity
import com.norvenia.photolab.activities.ToolbarActivity
import com.norvenia.photolab.events.BaseEvent
import com.norvenia.photolab.events.UploaderError
import com.norvenia.photolab.fragments.PhotoChooserPagerFragment
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.ImageUriPair
import com.norvenia.photolab.models.StubModel
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.utils.AsyncPhotoChooseProcessor
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.PermissionHelper
import com.norvenia.photolab.utils.Utils
import com.norvenia.stickers.utils.UtilsCommon
import com.norvenia.stickers.utils.toast.ToastType
import icepick.State
import java.util.Collections
import kotlin.math.max
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class CameraPhotoChooserActivity: ToolbarActivity(),
    PhotoChooserPagerFragment.PhotoChooserListener, CameraCallback {
    companion object {
        @JvmField
        val TAG: String = UtilsCommon.getTag(CameraPhotoChooserActivity::class.java.simpleName)

        @JvmField
        val stubModel: StubModel = KbdResultActivity.STUB_MODEL
    }

    @JvmField
    @State
    var mPendingSelectedUri: Uri? = null

    @JvmField
    @State
    var mPendingSelectedSource: String? = null

    @JvmField
    @State
    var mIsLastFacingFront: Boolean = false

    /**
     * Stays -1.0 until onCreate assigns it; handle compares it with incoming errors and
     * onSaveInstanceState saves it under "session_id".
     */
    var sessionId = -1.0
    var progressBar: ContentLoadingProgressBar? = null
    val permissionHelper = PermissionHelper(this)
    /**
     * The granted map is ignored: any permission answer, granted or not, reloads the gallery
     * pager.
     */
    val permissionsResultCallback = ActivityResultCallback<Map<String, Boolean>> {
        refreshPhotoChooser()
    }

    override fun onCameraClosed() {
    }

    /**
     * Called before processing starts, with "camera" as the source for shots from the camera
     * fragment.
     */
    abstract fun setPendingSelection(
        photoUri: Uri,
        source: String?,
    )

    /**
     * Receives the application context rather than the activity; the one-argument onImageSelected
     * runs only after this returns.
     */
    abstract fun processPhoto(context: Context, photoUri: Uri)

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    open fun handle(error: UploaderError) {
        // Errors from other sessions are left untouched and stay sticky for whichever screen owns
        // them.
        if (error.sessionId != sessionId) {
            return
        }

        ErrorHandler.handle(
            this, "UploadReceiver", error.error
        )

        // Removed only after a matching error is handled, so it is not delivered again when a
        // subscriber registers later.
        EventBus.getDefault().removeStickyEvent(UploaderError::class.java)
    }

    fun requestMultiplePermissions(force: Boolean, vararg permissions: String): Boolean {
        return permissionHelper.requestPermissions(permissions, force, permissionsResultCallback)
    }

    fun requestStoragePermission(force: Boolean, permission: String?, rationale: String?): Boolean = permissionHelper.requestPermission(
        permission, rationale, force, permissionsResultCallback
    )

    fun pendingUri(): Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent = intent
        // Order of sources: the saved bundle first, then the intent extra, and a fresh id only
        // when neither gives one.
        sessionId = savedInstanceState?.getDouble("session_id")
            ?: intent?.getDoubleExtra("session_id", BaseEvent.newSessionId()) ?: BaseEvent.newSessionId()

        val progressBar = findViewById<ContentLoadingProgressBar>(R.id.overlayProgress)
        this.progressBar = progressBar
        val displayMetrics = resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels
        val params = progressBar.layoutParams as ViewGroup.MarginLayoutParams
        // Lifts the spinner by the height left below a screen-wide square: 1080x2340 gives 1260
        // px, while a landscape 2340x1080 would go negative and is clamped to 0.
        params.bottomMargin = max(0, screenHeight - screenWidth)
        progressBar.layoutParams = params

        // Without any camera the gallery chooser is shown at once, without animation and off the
        // back stack.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            val fm = supportFragmentManager

            val tag = CameraFragment.TAG

            val fragment = fm.findFragmentByTag(tag)
            if (fragment is CameraFragment) {
                // After recreation the fragment manager hands back a fragment whose callback must
                // point at this new activity instance.
                fragment.cameraCallback = this
            } else {
                val trans = fm.beginTransaction()
                trans.replace(
                    R.id.content_frame,
                    CameraFragment().also {
                        it.cameraCallback = this
                        it.arguments = Bundle()
                    },
                    tag
                )
                trans.commit()
            }
        } else {
            showCameraFragment(false)
        }

        // Replays a choice made before the activity was recreated: camera shots go back through
        // onPhotoTaken with the saved facing flag, anything else through the seven-argument
        // onImageSelected as a one-item list.
        if (!UtilsCommon.isEmpty(mPendingSelectedUri)) {
            if ("camera" == mPendingSelectedSource) {
                onPhotoTaken(mPendingSelectedUri!!, mIsLastFacingFront)
            } else {
                onImageSelected(
                    Collections.singletonList(CropNRotateModel(ImageUriPair(mPendingSelectedUri, null, null, null))),
                    mPendingSelectedSource, null, 0, null, null, null
                )
            }
        }
    }

    override fun onPause() {
        setProgressVisible(false)
        super.onPause()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Volume, camera and headset-hook keys act as a shutter button.
        if (event.action == KeyEvent.ACTION_DOWN &&
            (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_HEADSETHOOK)
        ) {
            supportFragmentManager.findFragmentByTag(CameraFragment.TAG)?.let {
                it as CameraFragment
                it.makePhotoButton?.also {
                    if (it.isEnabled) {
                        it.performClick()
                    }
                }

                // The key is consumed whenever a camera fragment exists, even if the button is
                // missing or disabled, so these keys do not reach the default handling, such as
                // changing the volume.
                return true
            }
        }

        return super.onKeyDown(keyCode, event)
    }

    fun refreshPhotoChooser() {
        // Walks chooser fragment, then its child pager; it does nothing if either is absent.
        val fragment = supportFragmentManager.findFragmentByTag(CameraPhotoChooserFragment.TAG)
        if (fragment != null) {
            val pagerFragment = (fragment as CameraPhotoChooserFragment).childFragmentManager
                .findFragmentByTag(PhotoChooserPagerFragment.TAG)
            if (pagerFragment is PhotoChooserPagerFragment) {
                pagerFragment.refresh()
            }
        }
    }

    fun showCamera() = showCameraFragment(true)

    fun showCameraFragment(animate: Boolean) {
        if (UtilsCommon.isDead(this)) {
            return
        }

        setProgressVisible(false)

        val fm = supportFragmentManager
        val tag = CameraPhotoChooserFragment.TAG
        // Prevents stacking a second chooser when this is called again.
        if (fm.findFragmentByTag(tag) != null) {
            return
        }

        val fragment = CameraPhotoChooserFragment()
        val args = Bundle()
        args.putParcelable(TemplateModel.EXTRA, stubModel)
        args.putDouble("session_id", sessionId)
        fragment.arguments = args

        val trans = fm.beginTransaction()
        // Only the animated path goes on the back stack, so Back then pops the chooser with the
        // pop animations.
        if (animate) {
            trans.setCustomAnimations(
                R.anim.stckr_edit_panel_pop_enter, R.anim.stckr_edit_panel_exit_fast,
                R.anim.stckr_edit_panel_enter, R.anim.stckr_edit_panel_pop_exit
            )
                .addToBackStack(tag)
        }
        // Added into gallery_frame rather than replacing, so the camera fragment in content_frame
        // stays alive underneath.
        trans.add(R.id.gallery_frame, fragment, tag)
        trans.commit()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putDouble("session_id", sessionId)
    }

    open fun setProgressVisible(visible: Boolean) {
        if (UtilsCommon.isDead(this)) return

        progressBar?.let { pb ->
            if (visible) {
                // Posted to the view's queue so callers on any path go through the view's own
                // message queue; ContentLoadingProgressBar then applies its delayed-show and
                // minimum-visible timing.
                pb.post(pb::show)
            } else {
                pb.post(pb::hide)
            }
        }
    }

    override fun onPhotoTaken(photoUri: Uri, isLastFacingFront: Boolean) {
        if (UtilsCommon.isDead(this)) {
            return
        }

        setProgressVisible(true)

        refreshPhotoChooser()

        // Pending fields are set before processing so that, if the activity is recreated
        // meanwhile, onCreate can replay the shot.
        setPendingSelection(photoUri, "camera")

        mIsLastFacingFront = isLastFacingFront
        mPendingSelectedUri = photoUri
        mPendingSelectedSource = "camera"

        AsyncPhotoChooseProcessor.process(
            this, lifecycleScope, photoUri, true,
        ) { model, error ->
            processPhoto(applicationContext, photoUri)
            setProgressVisible(false)
            // The completion always hides progress and clears the uri, then either forwards the
            // single model or reports the error.
            mPendingSelectedUri = null
            if (model != null) onImageSelected(listOf(model)) else ErrorHandler.handle(this, TAG, error)
        }
    }

    /**
     * Final and empty: multi-photo choices are ignored. Selection goes through onImageSelected.
     */
    final override fun onImagesSelected(
        models: MutableList<CropNRotateModel>?,
        vararg data: Pair<View, String>?
    ) {
    }

    override fun onImageSelected(
        models: MutableList<CropNRotateModel>?, source: String?,
        photoView: ImageView?, position: Int, ctx: String?,
        src: String?, tmplId: String?
    ) {
        // A null or empty list returns before the progress bar is shown.
        if (UtilsCommon.isDead(this) || UtilsCommon.isEmpty(models)) {
            return
        }

        setProgressVisible(true)

        // Only the first model's source uri is processed and saved as pending; photoView,
        // position, ctx, src and tmplId are not used.
        val uri = models!![0].uriPair.source.uri
        setPendingSelection(uri, source)
        mPendingSelectedUri = uri
        mPendingSelectedSource = source

        val applicationContext = applicationContext

        KtUtils.executeAsyncOnLifecycle(
            "isNoFace", this, {
                processPhoto(applicationContext, uri)
            }, { _ ->
                setProgressVisible(false)
                mPendingSelectedUri = null
                // The whole list, not just the first model, is passed on after processing.
                onImageSelected(models)
            }
        )
    }

    fun createResultIntent(): Intent? = null

    override fun getContentLayoutId(): Int = R.layout.camera_activity_photo_chooser

    open fun onImageSelected(models: List<CropNRotateModel>?) {
        if (UtilsCommon.isDead(this)) {
            return
        }
        // When offline a toast is shown and the activity stays open, with the pending uri already
        // cleared by the caller.
        if (!UtilsCommon.isOnline(this)) {
            Utils.showToast(this, R.string.no_connection, ToastType.MESSAGE)
        } else try {
            returnResult(models)
        } catch (t: Throwable) {
            Log.e(TAG, "onImageSelected", t)
        }
    }

    open fun returnResult(models: List<CropNRotateModel>?) {
        // Returns nothing unless the activity was started for a result and is not already
        // finishing.
        if (UtilsCommon.isDead(this) || isFinishCompat() || callingActivity == null) {
            return
        }

        try {
            val intent = Intent()
            // All models go out as one array under CropNRotateModel.TAG; onBeforeLeave runs after
            // setResult and before finish.
            intent.putExtra(
                CropNRotateModel.TAG,
                models!!.toTypedArray()
            )
            setResult(RESULT_OK, intent)
            onBeforeLeave()
            finish()
        } catch (t: Throwable) {
            Log.e(TAG, "onImageSelected", t)
        }
    }
}
