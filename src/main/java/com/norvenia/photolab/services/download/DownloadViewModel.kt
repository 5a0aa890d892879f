/*
 * Starts a download for a request, reusing a URI already recorded in the downloader's storage
 * under an equal id and otherwise asking the downloader to fetch it. Both paths receive the view
 * model's scope and report through resultLiveData.
 */
package com.norvenia.photolab.services.download

import android.annotation.SuppressLint
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@SuppressLint("StaticFieldLeak")
class DownloadViewModel(app: Application) : AndroidViewModel(app) {

    private val scope: CoroutineScope = viewModelScope
    val resultLiveData = MutableLiveData<DownloadResult>()
    val downloader = Downloader(app)

    fun download(inputData: DownloadInputData) {
        val downloader = downloader
        val scope = scope
        val liveData = resultLiveData

        // Reuse an already downloaded file for the same id, if any
        val downloadedStorage = downloader.downloadedStorage
        val uniqueId = inputData.id
        // An id missing from storage gives index -1, so getOrNull returns null and the request
        // goes to a fresh download.
        val index = downloadedStorage.ids.indexOf(uniqueId)
        val uri = downloadedStorage.uris.getOrNull(index)
        if (uri != null) {
            scope.launch {
                downloader.checkResult(uri, inputData, liveData, scope)
            }
        } else {
            downloader.download(inputData, scope, resultLiveData)
        }

    }
}
