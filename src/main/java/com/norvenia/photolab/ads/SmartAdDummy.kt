/*
 * Builds a placeholder image banner inside a RelativeLayout and loads its images with Glide.
 * loadDummy picks a pair of images per call, loads the variant into a new ImageView and attaches
 * the fallback as Glide's error request. The listeners then call loadBackground to color or blur
 * the container behind the image. If neither image can be shown, the container is hidden.
 * createRequest turns a pair entry into a request, or into null when that entry has no URL.
 */
package com.norvenia.photolab.ads

import android.graphics.Bitmap
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.informe.halloween.R
import com.norvenia.photolab.activities.BaseActivity
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.glide.BlurTransformation
import com.norvenia.stickers.utils.UtilsCommon
import unnamed.BannerClickListener

class SmartAdDummy {

    companion object {

        /**
         * Each loadDummy call passes the current value and then increments it, so successive
         * banners ask Settings for successive entries, for example 0, then 1.
         */
        @JvmField
        @Volatile
        var dummyCounter = 0

        fun loadDummy(baseActivity: BaseActivity, view: ViewGroup?, placement: String) {
            if (view == null) return

            // Any other parent type is logged and hidden rather than filled, since the image is
            // given RelativeLayout parameters.
            if (view !is RelativeLayout) {
                val ex = IllegalStateException("adParentView(${view.javaClass.canonicalName} != RelativeLayout")
                AnalyticsUtils.logException(ex, baseActivity)
                view.visibility = View.GONE
                return
            }

            if (view.visibility != View.VISIBLE) {
                view.visibility = View.VISIBLE
            }

            // Clears any earlier banner so that repeated calls do not stack ImageViews.
            view.removeAllViews()
            val ad = ImageView(baseActivity)
            val lp = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            ad.layoutParams = lp
            view.addView(ad)

            val glide = Glide.with(baseActivity)

            val pair = Settings.getGoProDummy(baseActivity, "smart", dummyCounter++)

            val fbListener = FallbackListener(baseActivity, glide, view, pair)

            // Null when the fallback entry has no URL; then the variant request gets no error
            // request.
            val fRequest = createRequest(glide, pair.fallback)
                    ?.listener(fbListener)

            val listenerImage = ImageListener(baseActivity, glide, view, pair, fRequest, fbListener)

            var request = createRequest(glide, pair.variant)
                    ?.listener(listenerImage)

            if (fRequest != null) {
                request = request?.error(fRequest)
            }
            val target = request?.into(ad)
            // A null target means the variant URL was empty and nothing was loaded; the call
            // passes false, so the container is hidden even if a fallback URL exists.
            if (target == null) {
                listenerImage.onLoadFailed(null, null, null, false)
            }

            // The whole container, not only the image, opens the banner's click handling for this
            // placement.
            view.setOnClickListener(BannerClickListener(baseActivity, placement))
        }

        fun createRequest(
            glide: RequestManager,
            dummy: Settings.GoProDummy?
        ): RequestBuilder<Bitmap>? {
            // TextUtils.isEmpty treats a null URL like an empty one, so a missing entry and a
            // blank URL both yield null, which makes the later !! safe.
            if (TextUtils.isEmpty(dummy?.url)) return null
            return glide.asBitmap()
                .load(dummy!!.url)
                .dontTransform()
        }

        internal fun loadBackground(
            activity: BaseActivity,
            glide: RequestManager,
            ad: View,
            pair: Settings.GoProDummyPair,
            fallback: Boolean
        ) {
            // A blurred image background is used only on tablets in landscape; phones and tablets
            // in portrait always get a solid color.
            val isTablet = activity.resources.getBoolean(R.bool.tablet)
            if (isTablet && !UtilsCommon.isPortrait(activity)) {
                val uri = if (fallback) pair.fallback else pair.variant
                val url = uri?.url
                if (TextUtils.isEmpty(url)) {
                    ad.setBackgroundColor(pair.getColor(fallback))
                } else {
                    // override(75) asks Glide for a 75-pixel square bitmap, which the blur
                    // transformation then softens before LoadBackgroundTarget sets it as the
                    // background.
                    val builder = glide.asBitmap()
                        .load(uri!!.url)
                        .override(75)
                        .transform(BlurTransformation(BlurTransformation.DEFAULT_RADIUS, true))
                    builder.into(LoadBackgroundTarget(ad, activity, pair, fallback))
                }
            } else {
                ad.setBackgroundColor(pair.getColor(fallback))
            }
        }
    }

}
