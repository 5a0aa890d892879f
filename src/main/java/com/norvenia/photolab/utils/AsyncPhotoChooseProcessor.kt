package com.norvenia.photolab.utils

import android.app.Activity
import android.graphics.BitmapFactory
import android.net.Uri
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.ImageUriPair
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Turns a chosen or taken photo into a model off the main thread; a file that is no image is an error. */
object AsyncPhotoChooseProcessor {
    fun interface Callback {
        fun onProcessed(model: CropNRotateModel?, error: Throwable?)
    }

    @JvmStatic
    fun process(activity: Activity, scope: CoroutineScope, uri: Uri, fromCamera: Boolean, callback: Callback): Job {
        val resolver = activity.applicationContext.contentResolver
        return scope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    resolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, options) }
                    if (options.outWidth <= 0) throw IOException("Not an image: $uri")
                    CropNRotateModel(ImageUriPair(uri, null, null, null))
                }
            }
            callback.onProcessed(result.getOrNull(), result.exceptionOrNull())
        }
    }
}
