/*
 * Handles the outcome of the primary (variant) image request for the placeholder ad. On success it
 * picks the container background; on failure it either leaves Glide to run the attached fallback
 * request or, when no fallback exists, hands over to FallbackListener, which hides the container.
 */
package com.norvenia.photolab.ads

import android.graphics.Bitmap
import android.view.ViewGroup
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.norvenia.photolab.activities.BaseActivity
import com.norvenia.photolab.models.config.Settings

class ImageListener(
    private val activity: BaseActivity,
    private val glide: RequestManager,
    private val ad: ViewGroup,
    private val pair: Settings.GoProDummyPair,
    private val fRequest: RequestBuilder<Bitmap>?,
    private val fbListener: FallbackListener
) : RequestListener<Bitmap> {

    override fun onResourceReady(
        resource: Bitmap,
        model: Any,
        target: Target<Bitmap>,
        dataSource: DataSource,
        isImgVariant: Boolean
    ): Boolean {
        if (!activity.isFinishingOrDestroyed()) {
            // The flag is passed inverted as the fallback argument: true selects the variant's
            // background and false the fallback's.
            SmartAdDummy.loadBackground(activity, glide, ad, pair, !isImgVariant)
        }
        return false
    }

    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Bitmap>?,
        isImgVariant: Boolean
    ): Boolean {
        // When a fallback request exists and the flag is true, nothing is done here and Glide goes
        // on to the error request; the direct call with false always reaches the hiding path.
        if (fRequest == null || !isImgVariant) {
            fbListener.onLoadFailed(null, null, null, false)
        }
        return false
    }
}
