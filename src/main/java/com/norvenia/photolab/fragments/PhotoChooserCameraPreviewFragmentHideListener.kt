/*
 * Hides the camera preview's overlay when the animation ends, unless the fragment is already dead
 * by then.
 */
package com.norvenia.photolab.fragments

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import com.norvenia.stickers.utils.UtilsCommon

/** Ends the camera overlay's fade-out by hiding it. */
class PhotoChooserCameraPreviewFragmentHideListener(private val fragment: PhotoChooserCameraPreviewFragment) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        if (!UtilsCommon.isDead(fragment)) fragment.overlayView.visibility = View.GONE
    }
}
