package com.norvenia.camera

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.ImageView

/** Ends the fade-in of the frozen frame shown while a picture is taken: the live preview shows again. */
class TakePictureAnimatorListener(
    private val cameraFragment: CameraFragment,
    private val stubView: ImageView
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        if (cameraFragment.progressAnimator === animation) cameraFragment.progressAnimator = null
        stubView.visibility = View.GONE
    }
}
