package com.norvenia.photolab.utils

import android.app.Activity
import android.net.Uri
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.ImageUriPair
import com.norvenia.photolab.services.CacheAndUpload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Turns a photo just taken into the chooser's model off the main thread: the photo is cached
 * (a local sized copy) first; the callback gets the model, or the error.
 */
object AsyncPhotoChooseProcessor {

    fun interface Callback {
        fun onProcessed(model: CropNRotateModel?, error: Throwable?)
    }

    @JvmStatic
    fun process(activity: Activity, scope: CoroutineScope, uri: Uri, fromCamera: Boolean, callback: Callback) {
        val context = activity.applicationContext
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { CacheAndUpload.getInstance(context).cache(uri) }
            }
            val cached = result.getOrNull()
            callback.onProcessed(cached?.let { CropNRotateModel(ImageUriPair(uri, it.uri, null, null)) }, result.exceptionOrNull())
        }
    }
}
