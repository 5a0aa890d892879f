/*
 * An abstract camera screen for one effect: onCreate reads the effect from the intent before the
 * base class sets up, a non-empty list of photos handed to returnResult goes to the subclass's
 * processSelection, and the gallery control opens the subclass's chooser intent for a result.
 * Permissions count as granted only when every one asked for is held. The photo, overlay and
 * control hooks of the base class do nothing here.
 */
package com.norvenia.photolab.activities

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.norvenia.camera.activities.CameraPhotoChooserActivity
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.TemplateModel

/**
 * The camera for an effect (TemplateModel.EXTRA): a taken or picked photo goes to processSelection;
 * the gallery control opens createChooserIntent's screen for result 17877.
 */
abstract class PortraitCameraActivity : CameraPhotoChooserActivity() {
    lateinit var template: TemplateModel

    abstract fun processSelection(models: List<@JvmSuppressWildcards CropNRotateModel>)

    abstract fun createChooserIntent(template: TemplateModel): Intent

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate so template is set by the time the base class's setup runs; a
        // missing extra falls back to stubModel, so the lateinit is never left unset.
        template = intent.getParcelableExtra(TemplateModel.EXTRA) ?: stubModel
        super.onCreate(savedInstanceState)
    }

    override fun getLayoutId(): Int = -1

    override fun returnResult(models: List<CropNRotateModel>?) {
        // A null or empty list is dropped, so processSelection only ever sees at least one model.
        if (!models.isNullOrEmpty()) processSelection(models)
    }

    override fun openGallery() {
        startActivityForResult(createChooserIntent(template), 17877)
    }

    override fun checkPermissions(force: Boolean, vararg permissions: String): Boolean {
        // all on an empty vararg is true, so asking for no permissions counts as granted.
        if (permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) return true
        // Only a forced check asks the user, and it returns false either way; the grant is not
        // known yet when this returns.
        if (force) requestMultiplePermissions(true, *permissions)
        return false
    }

    override fun requestPermission(force: Boolean, permission: String): Boolean = requestMultiplePermissions(force, permission)

    override fun setPendingSelection(photoUri: Uri, source: String?) {
    }

    override fun processPhoto(context: Context, photoUri: Uri) {
    }

    override fun onCameraReady() {
    }

    override fun getOverlayUri(): Uri? = null

    override fun onControlClicked() {
    }
}
