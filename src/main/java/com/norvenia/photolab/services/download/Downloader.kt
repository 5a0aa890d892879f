/*
 * Saves a result into the device's pictures. download reads the input's URI from the network or a
 * content provider, hands the stream to MediaStoreHelper, records the saved URI under the input id
 * and posts it. checkResult reuses a recorded URI as long as its file still exists.
 */
package com.norvenia.photolab.services.download

import android.app.Application
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import com.informe.halloween.R
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.exceptions.HttpException
import com.norvenia.photolab.utils.ErrorHandler
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.MediaStoreHelper
import com.norvenia.photolab.utils.network.OkHttpUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.File

/** Saves results into the device's pictures and remembers each saved file by its id. */
class Downloader(private val app: Application) {

    val downloadedStorage: DownloadedStorage = DownloadedStorage.getInstance()
    /** The saved file's name; by default ArtBot_<timestamp>.<extension>. */
    var nameOf: ((DownloadInputData) -> String)? = null

    /** A remembered file that still exists is the result; a vanished one is saved again. */
    suspend fun checkResult(uri: Uri, input: DownloadInputData, liveData: MutableLiveData<DownloadResult>, scope: CoroutineScope) {
        // The recorded URI is read as a file path, so its path must not be null.
        if (withContext(Dispatchers.IO) { File(uri.path!!).exists() }) {
            liveData.value = DownloadResult(uri, input.isAutoDownload)
        } else {
            // The stale record is dropped before saving again, so the new URI replaces it.
            downloadedStorage.remove(input.id)
            download(input, scope, liveData)
        }
    }

    fun download(input: DownloadInputData, scope: CoroutineScope, liveData: MutableLiveData<DownloadResult>) {
        scope.launch {
            try {
                val uri = withContext(Dispatchers.IO) {
                    val source = input.downloadUri
                    // http and https sources go through OkHttp; any other scheme goes through the
                    // content resolver.
                    val stream = if (source.scheme?.startsWith("http") == true)
                        // A failed response is closed before HttpException is thrown.
                        OkHttpUtils.getClient(app).newCall(Request.Builder().url(source.toString()).build()).execute()
                            .also { if (!it.isSuccessful) { it.close(); throw HttpException(it.code, it.message) } }.body!!.byteStream()
                    else app.contentResolver.openInputStream(source)!!
                    MediaStoreHelper.saveToPictures(app, stream, nameOf?.invoke(input) ?: ("ArtBot_" + MediaStoreHelper.getTimeStamp() + "." + input.fileExtension))
                }
                downloadedStorage.add(input.id, uri)
                // Posted with setValue after returning from IO, so scope must run on the main
                // thread.
                liveData.value = DownloadResult(uri, input.isAutoDownload)
            } catch (e: Exception) {
                // On any failure the error handler reports it, and nothing is posted.
                ErrorHandler.handle(app, TAG, e)
            }
        }
    }

    companion object {
        private val TAG = KtUtils.getTag2(Downloader::class)

        /**
         * Only builds the toast; the caller must show it.
         */
        fun createDownloadedNotice(context: Context, kind: ProcessingResultEvent.Kind): Toast =
            Toast.makeText(context, if (kind == ProcessingResultEvent.Kind.VIDEO) R.string.downloaded_video else R.string.downloaded_image, Toast.LENGTH_SHORT)
    }
}
