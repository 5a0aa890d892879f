/*
 * Produces bitmaps for the notification big-picture style: either one image letterboxed into
 * 1024x512, or a before/after collage at the same size. Images are loaded with Glide through
 * FutureTarget.get, which blocks, so the loading functions must run off the main thread.
 * loadFeedPreview fetches a feed through RestClient and lets pickUnshownDoc choose a doc. It then
 * passes the doc's content and result URLs to loadCollage, which draws them with
 * createCollageBitmap. The object keeps shownDocIds in memory, so successive feed previews rotate
 * through docs for the life of the process. Most functions return null on failure, but
 * loadPreviewBitmap lets loading errors propagate.
 */
package com.norvenia.photolab.notifications

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.webkit.MimeTypeMap
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.FutureTarget
import com.bumptech.glide.signature.ObjectKey
import com.norvenia.photolab.client.CompositionAPI
import com.norvenia.photolab.client.RestClient
import com.norvenia.photolab.exceptions.HttpException
import com.norvenia.photolab.exceptions.IllegalServerAnswer
import com.norvenia.photolab.models.CropNRotateBase
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.utils.ErrorHandler
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.glide.Crop
import com.norvenia.stickers.utils.GlideUtils
import com.norvenia.stickers.utils.UtilsCommon
import kotlin.math.abs
import retrofit2.Call

object LocalNotificationPreview {

    val TAG = KtUtils.getTag2(LocalNotificationPreview::class)

    /**
     * Grows by one id per successful pick and is emptied by pickUnshownDoc once no unshown doc
     * qualifies.
     */
    private val shownDocIds = mutableSetOf<Long>()

    /**
     * Fits a bitmap centered into a 1024x512 (2:1) canvas for android.app.Notification.BigPictureStyle.
     * Returns the original bitmap if it is invalid or already 2:1.
     */
    fun fitToBigPicture(bitmap: Bitmap?): Bitmap? {
        return try {
            if (bitmap == null || bitmap.isRecycled || bitmap.width == 0 || bitmap.height == 0) {
                return bitmap
            }
            val targetWidth = 1024
            val targetHeight = 512
            val sourceAspectRatio = bitmap.width.toFloat() / bitmap.height.toFloat()
            val targetAspectRatio = targetWidth.toFloat() / targetHeight.toFloat()
            // The 0.01 tolerance means a 1024x513 source (ratio about 1.996) is returned as is. A
            // 2048x1024 source is also returned unscaled.
            if (abs(sourceAspectRatio - targetAspectRatio) < 0.01f) return bitmap

            val output = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
            val matrix = Matrix().apply {
                // CENTER scales by the smaller axis factor and centers. A 1000x1000 source scales
                // by min(1.024, 0.512) = 0.512 to 512x512 at x = 256, leaving transparent bands on
                // both sides.
                setRectToRect(
                    /* src = */ RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()),
                    /* dst = */ RectF(0f, 0f, targetWidth.toFloat(), targetHeight.toFloat()),
                    /* stf = */ Matrix.ScaleToFit.CENTER
                )
            }
            Canvas(output).drawBitmap(bitmap, matrix, null)
            output
        } catch (e: Throwable) {
            e.printStackTrace()
            // Invalid input is returned unchanged, but a failure while drawing yields null.
            null
        }
    }

    /**
     * Loads the before and after images and combines them side by side into a collage.
     */
    fun loadCollage(context: Context, contentUrl: Uri, resultUrl: Uri): Bitmap? {
        val glide = Glide.with(context)
        val targetWidth = 1024
        val targetHeight = 512
        // Both requests are submitted before either get() call, so the two downloads run
        // concurrently. Disabling both caches makes every call fetch afresh.
        val leftTarget: FutureTarget<Bitmap> = glide.asBitmap()
            .load(contentUrl)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .submit(targetWidth, targetHeight)
        val rightTarget: FutureTarget<Bitmap> = glide.asBitmap()
            .load(resultUrl)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .submit(targetWidth, targetHeight)
        return try {
            val left = leftTarget.get()
            val right = rightTarget.get()
            createCollageBitmap(left, right)
        } catch (t: Throwable) {
            AnalyticsUtils.logException(t, context)
            t.printStackTrace()
            null
        } finally {
            // Clearing runs even after a failure. It happens only after the collage is drawn, and
            // the collage is a new bitmap, so the returned result does not depend on the sources.
            glide.clear(leftTarget)
            glide.clear(rightTarget)
        }
    }

    /**
     * Combines the before and after images side by side into a 1024x512 collage.
     * Returns null if either bitmap is missing or empty.
     */
    fun createCollageBitmap(before: Bitmap?, after: Bitmap?): Bitmap? {
        return try {
            if (before == null || before.isRecycled || before.width == 0 || before.height == 0
                || after == null || after.isRecycled || after.width == 0 || after.height == 0
            ) {
                return null
            }
            val targetWidth = 1024
            val targetHeight = 512
            val output = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(output)
            // Each image keeps its aspect ratio at full height; the pair is centered horizontally.
            val beforeRatio = before.width.toFloat() / before.height.toFloat()
            val afterRatio = after.width.toFloat() / after.height.toFloat()
            val targetHeightF = targetHeight.toFloat()
            // Each image is drawn at full 512 px height, with its width following its own aspect.
            // A 600x800 before image gives 384, and an 800x800 after image gives 512. Content
            // width is then 384 + 512 + 2 = 898 and offsetX = (1024 - 898) / 2 = 63. The before
            // image spans 63..447 and the after image 449..961.
            val beforeDrawWidth = targetHeightF * beforeRatio
            val afterDrawWidth = targetHeightF * afterRatio
            val rowGap = 2f // pixels between the two images
            val contentWidth = beforeDrawWidth + afterDrawWidth + rowGap
            // When contentWidth exceeds 1024, offsetX goes negative and the outer edges of both
            // images fall outside the canvas. Two 2:1 images give 2050 and offsetX -513.
            val offsetX = (targetWidth - contentWidth) / 2f
            val beforeRect = RectF(offsetX, 0f, offsetX + beforeDrawWidth, targetHeightF)
            val afterLeft = beforeRect.right + rowGap
            val afterRect = RectF(afterLeft, 0f, afterLeft + afterDrawWidth, targetHeightF)
            canvas.drawBitmap(before, null, beforeRect, null)
            canvas.drawBitmap(after, null, afterRect, null)
            output
        } catch (e: Throwable) {
            Log.w(TAG, "createCollageBitmap failed", e)
            null
        }
    }

    /**
     * Loads the feed of the given type and returns a before/after collage of one of its docs,
     * or null on failure.
     */
    fun loadFeedPreview(appContext: Context, feedType: String?): Bitmap? {
        if (feedType == null) return null
        return try {
            val client = RestClient.getClient(appContext)
            // An empty configured URL selects the client overload without a URL. An unknown feed
            // type throws, and the catch below turns that into null.
            val call: Call<List<CompositionAPI.Doc>> = when (feedType) {
                "recent" -> {
                    var url = Settings.getFeedRecentUrl(appContext)
                    if (TextUtils.isEmpty(url)) client.recentFeed(null) else client.recentFeed(url, null)
                }
                "best" -> {
                    var url = Settings.getFeedBestUrl(appContext)
                    if (TextUtils.isEmpty(url)) client.bestFeed(null) else client.bestFeed(url, null)
                }
                "trending" -> {
                    var url = Settings.getFeedTrendingUrl(appContext)
                    if (TextUtils.isEmpty(url)) client.trendingFeed(null) else client.trendingFeed(url, null)
                }
                else -> throw IllegalArgumentException("Bad FeedType: $feedType")
            }
            // The call is synchronous and blocks the current thread.
            val resp = call.execute()
            if (!resp.isSuccessful()) {
                val msg = ErrorHandler.getErrorMessage(resp)
                throw HttpException(
                    resp.code(),
                    if (TextUtils.isEmpty(msg)) resp.message() else msg
                )
            }
            // A null body throws here and an empty list throws on the next line. Both reach the
            // catch, and an empty list must not reach pickUnshownDoc, whose fallback calls
            // docs.last().
            val data = resp.body()!!
            if (data.isEmpty()) throw IllegalServerAnswer()
            val doc = pickUnshownDoc(data)
            val docId = doc.id
            val resultUrl = Utils.parseUri(doc.resultUrl)
            val contentPreview = doc.contentPreview
            // The fallback doc from pickUnshownDoc may lack a content preview. If either parsed
            // URI is null, the !! below throws and the function returns null.
            val contentUrl = Utils.parseUri(contentPreview?.url)
            // Collage order is (before, after) = (contentUrl, resultUrl).
            loadCollage(appContext, contentUrl!!, resultUrl!!)
        } catch (t: Throwable) {
            Log.w(TAG, "Feed preview failed", t)
            null
        }
    }

    /**
     * Picks the first doc not shown yet that has a content preview, passes the result URL
     * extension check and whose combined aspect does not exceed 2.01. If none qualifies,
     * the shown set is reset and the search repeated; failing that, the last doc is used.
     */
    fun pickUnshownDoc(docs: List<CompositionAPI.Doc>): CompositionAPI.Doc {
        var picked: CompositionAPI.Doc? = null
        for (doc in docs) {
            if (doc.id in shownDocIds) continue
            if (doc.contentPreview == null) continue
            if (!Utils.isImage(MimeTypeMap.getFileExtensionFromUrl(doc.resultUrl))) continue
            // Result aspect plus the content preview's original aspect is compared against 2.01;
            // compare with the 512 px height used per image in createCollageBitmap.
            if (doc.resultAspect + doc.contentPreview!!.originalAspect > 2.01) continue
            shownDocIds += doc.id
            picked = doc
            break
        }
        // All currently-fetched docs have been shown (or none qualify): start a fresh rotation.
        if (picked == null && shownDocIds.isNotEmpty()) {
            shownDocIds.clear()
            return pickUnshownDoc(docs)
        }
        // This doc is not added to shownDocIds and may not meet any of the checks above. The list
        // must be non-empty.
        val doc = picked ?: docs.last() // no doc qualifies: fall back to the last one
        return doc
    }

    /**
     * Loads the result image. When contentUrl is given and the result is square or taller than
     * wide (width <= height), it builds a before/after collage with the content image. Otherwise
     * it letterboxes the result into 2:1. There is no catch, so loading errors reach the caller
     * after cleanup.
     */
    fun loadPreviewBitmap(
        appContext: Context,
        url: String?,
        signature: String?,
        contentUrl: String?,
        contentRotateDegrees: Int?,
        contentFlip: Int?,
        contentCrop: String?
    ): Bitmap? {
        var bitmap: Bitmap? = null
        val glide = Glide.with(appContext)
        var contentFuture: FutureTarget<Bitmap>? = null
        var resultFuture: FutureTarget<Bitmap>? = null
        try {
            val resultTarget = glide.asBitmap()
                .load(Uri.parse(url))
            // The signature string becomes part of the Glide request key for the result image.
            signature?.let { resultTarget.signature(ObjectKey(it)) }
            resultFuture = resultTarget
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .submit(1024, 512)
            val resultBitmap = resultFuture.get()
            bitmap = if (contentUrl != null && resultBitmap.width <= resultBitmap.height) {
                val contentTarget = glide.asBitmap()
                    .load(Uri.parse(contentUrl))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                // When a crop string is given, contentRotateDegrees and contentFlip must be
                // non-null too, or the !! calls throw.
                if (contentCrop != null) {
                    val contentNRotateBase = CropNRotateBase().apply {
                        rotateDegrees = contentRotateDegrees!!
                        flip = contentFlip!!
                        cropRect = UtilsCommon.parseRect(contentCrop)
                    }
                    contentTarget
                        .transform(
                            Crop(contentNRotateBase, true),
                            GlideUtils.FitCenterOnlyDownscale()
                        )
                }
                contentFuture = contentTarget.submit(1024, 512)
                createCollageBitmap(contentFuture.get(), resultBitmap)
            } else {
                // Fit into the 2:1 BigPicture frame.
                fitToBigPicture(resultBitmap)
            }
        } finally {
            // Both futures are cleared whether or not they were created or loading succeeded.
            glide.clear(contentFuture)
            glide.clear(resultFuture)
        }
        return bitmap
    }


}
