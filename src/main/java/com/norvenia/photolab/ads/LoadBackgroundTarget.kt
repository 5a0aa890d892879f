/*
 * A Glide target that paints a loaded bitmap as a view's background instead of its content, as
 * long as the owning activity is still alive. A failed load removes the background; when the
 * request is cleared, the view gets the solid color that the pair gives for the same fallback
 * flag.
 */
package com.norvenia.photolab.ads

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import com.norvenia.photolab.activities.BaseActivity
import com.norvenia.photolab.models.config.Settings

class LoadBackgroundTarget(
    private val view: View,
    private val activity: BaseActivity,
    private val pair: Settings.GoProDummyPair,
    private val fallback: Boolean
) : CustomViewTarget<View, Bitmap>(view) {

    override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
        if (!activity.isFinishingOrDestroyed()) {
            // Wraps the bitmap with the activity's resources so it is scaled for the screen
            // density.
            view.background = BitmapDrawable(activity.resources, bitmap)
        }
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        if (!activity.isFinishingOrDestroyed()) {
            view.background = null
        }
    }

    override fun onResourceCleared(placeholder: Drawable?) {
        if (!activity.isFinishingOrDestroyed()) {
            // The fallback flag chosen at creation decides which color of the pair is shown here.
            view.setBackgroundColor(pair.getColor(fallback))
        }
    }
}
