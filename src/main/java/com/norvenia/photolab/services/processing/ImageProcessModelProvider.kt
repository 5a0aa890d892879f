/*
 * Turns a session's crops into server-side image models. It announces the uploading stage and
 * gives queued cache-and-upload work up to CACHE_WAIT_TIME. Then, for each crop, it reuses a
 * remote URI, or else the queue's cached copy and upload, doing any missing step itself.
 */
package com.norvenia.photolab.services.processing

import android.content.Context
import com.norvenia.photo.opeapi.ImageProcessModel
import com.norvenia.photolab.events.ProcessingProgressEvent
import com.norvenia.photolab.fragments.WaitCacheNUploadDialogFragment
import com.norvenia.photolab.models.AnalyticsInfo
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.ProcessingProgressState
import com.norvenia.photolab.models.SizedImageUri
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.services.CacheAndUpload
import com.norvenia.photolab.utils.CoroutineOrThread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

/** Puts a session's photos on the processing server: each local photo is cached and uploaded, one already there (a result) is not. */
class ImageProcessModelProvider(private val context: Context, private val coroutineOrThread: CoroutineOrThread) {

    suspend fun upload(
        sessionId: Double, template: TemplateModel, crops: Array<CropNRotateModel>, analyticsInfo: AnalyticsInfo, count: Int
    ): Array<ImageProcessModel?> = withContext(Dispatchers.IO) {
        EventBus.getDefault().post(ProcessingProgressEvent(sessionId, ProcessingProgressState.UPLOADING))
        val cacheAndUpload = CacheAndUpload.getInstance(context)
        // The result is ignored: whatever is still unfinished after the wait is done inline below.
        cacheAndUpload.awaitAll(WaitCacheNUploadDialogFragment.CACHE_WAIT_TIME)
        Array(crops.size) { i ->
            coroutineOrThread.throwIfInterrupted()
            val crop = crops[i]
            if (crop.uriPair.remote != null) return@Array crop.toImageProcessModel()
            // A photo the chooser already cached and uploaded is not sent again.
            val source = crop.uriPair.source.uri
            val local = cacheAndUpload.cached[source] ?: cacheAndUpload.cache(source)
            // The local copy's size is kept, since the upload answer is only a URL. The same
            // SizedImageUri is passed as both of the first two arguments.
            val uploaded = SizedImageUri(cacheAndUpload.uploaded[source] ?: cacheAndUpload.upload(local.uri), local.size)
            ImageProcessModel(uploaded, uploaded, crop.cropNRotate, crop.altMasks)
        }
    }
}
