package com.norvenia.photolab.services.processing

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Size
import com.norvenia.photo.opeapi.ImageProcessModel
import com.norvenia.photo.opeapi.retrofit.OpeApi
import com.norvenia.photo.opeapi.retrofit.answer
import com.norvenia.photolab.events.ProcessingProgressEvent
import com.norvenia.photolab.models.AnalyticsInfo
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.ProcessingProgressState
import com.norvenia.photolab.models.SizedImageUri
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.utils.CoroutineOrThread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.greenrobot.eventbus.EventBus

/** Puts a session's photos on the processing server: each local photo is uploaded, one already there (a result) is not. */
class ImageProcessModelProvider(private val context: Context, private val coroutineOrThread: CoroutineOrThread) {

    suspend fun upload(
        sessionId: Double, template: TemplateModel, crops: Array<CropNRotateModel>, analyticsInfo: AnalyticsInfo, count: Int
    ): Array<ImageProcessModel?> = withContext(Dispatchers.IO) {
        EventBus.getDefault().post(ProcessingProgressEvent(sessionId, ProcessingProgressState.UPLOADING))
        val api = OpeApi.create(context)
        Array(crops.size) { i ->
            coroutineOrThread.throwIfInterrupted()
            val crop = crops[i]
            if (crop.uriPair.remote != null) return@Array crop.toImageProcessModel()
            val local = crop.uriPair.cache ?: crop.uriPair.source.uri
            val bytes = context.contentResolver.openInputStream(local)!!.use { it.readBytes() }
            val url = api.upload(bytes.toRequestBody("image/*".toMediaType())).answer().url
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            val uploaded = SizedImageUri(Uri.parse(url), Size(bounds.outWidth, bounds.outHeight))
            ImageProcessModel(uploaded, uploaded, crop.cropNRotate, crop.altMasks)
        }
    }
}
