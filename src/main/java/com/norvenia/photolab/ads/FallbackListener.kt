/*
 * Handles the outcome of the fallback image request for the placeholder ad container. On success
 * it sets the container background from the fallback entry of the pair; on failure it hides the
 * container, and the image listener for the primary request also reuses that failure path.
 */
package com.norvenia.photolab.ads

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.norvenia.photolab.activities.BaseActivity
import com.norvenia.photolab.models.config.Settings

class FallbackListener(
    private val activity: BaseActivity,
    private val glide: RequestManager,
    private val ad: ViewGroup,
    private val pair: Settings.GoProDummyPair
) : RequestListener<Bitmap> {

    override fun onResourceReady(
        bitmap: Bitmap?,
        model: Any?,
        target: Target<Bitmap>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        // No view work is done once the activity is finishing or destroyed.
        if (!activity.isFinishingOrDestroyed()) {
            SmartAdDummy.loadBackground(activity, glide, ad, pair, true)
        }
        // Returning false lets Glide still deliver the bitmap to its target ImageView.
        return false
    }

    /**
     * Also called directly with all-null arguments when there is nothing else to show.
     */
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
        if (!activity.isFinishingOrDestroyed()) {
            ad.visibility = View.GONE
        }
        return false
    }
}
