/*
 * Declares the hooks the camera screen calls on its host: lifecycle signals, permission checks,
 * opening the gallery, control taps and delivering the finished photo.
 */
package com.norvenia.camera

import android.net.Uri

/** What the camera screen asks of its host. */
interface CameraCallback {
    fun onCameraClosed()

    fun onCameraReady()

    fun getOverlayUri(): Uri?

    fun checkPermissions(force: Boolean, vararg permissions: String): Boolean

    fun requestPermission(force: Boolean, permission: String): Boolean

    fun openGallery()

    fun onControlClicked()

    fun onPhotoTaken(photoUri: Uri, isLastFacingFront: Boolean)
}
