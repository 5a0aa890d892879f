/*
 * Drives the save or share of a web result. save, download and shareTo record the target app and
 * whether to save, set pendingShareId to the session, and ask PermissionHelper for storage
 * permission through WebSharePermissionCallback. sharePending clears the pending id, then either
 * downloads remoteResultUri through Downloader or sends an ACTION_SEND intent to the chosen app,
 * fetching the remote result into a cache file first when there is one. The session, share data,
 * app and fetched file path go into the host's saved state under SAVED_STATE_KEY until release.
 */
package com.norvenia.photolab.utils.web

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultCallback
import androidx.core.os.bundleOf
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.exceptions.HttpException
import com.norvenia.photolab.models.AppShareItem
import com.norvenia.photolab.models.WebShareData
import com.norvenia.photolab.services.download.DownloadInputData
import com.norvenia.photolab.services.download.DownloadResult
import com.norvenia.photolab.services.download.DownloadUniqueId
import com.norvenia.photolab.services.download.Downloader
import com.norvenia.photolab.utils.ErrorHandler
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.PermissionHelper
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.photolab.utils.network.OkHttpUtils
import com.norvenia.stickers.utils.UtilsCommon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import unnamed.WebShareFileExistsCheck
import unnamed.WebSharePermissionCallback
import java.io.File

/**
 * Saves a web result (provider 0) or shares it to one app; the callback hears of each done share.
 * A share waits for the storage permission as the pending share.
 */
class WebShareProcessor(
    @JvmField val host: ActivityOrFragment,
    private val sessionId: Double,
    private val shareData: WebShareData,
    private val callback: OnShareCallback,
    private var app: AppShareItem?,
    downloadedFile: String?,
    private val permissionHelper: PermissionHelper,
) {
    interface OnShareCallback {
        fun onShare()
    }

    /**
     * Set by processResultUri after a fetch, and saved as a path with the rest of the state.
     */
    @JvmField
    var resultFile: File? = downloadedFile?.let { File(it) }
    /**
     * -1.0 means nothing is pending; request sets it to sessionId, and sharePending resets it
     * before doing anything else.
     */
    @JvmField
    var pendingShareId = -1.0
    private var pendingSave = false
    private val context: Context get() = host.requireContext()

    init {
        // The registry throws if a provider is already registered under the key, for example from
        // an earlier processor on the same host, so any old one is removed first.
        host.savedStateRegistry.unregisterSavedStateProvider(SAVED_STATE_KEY)
        host.savedStateRegistry.registerSavedStateProvider(SAVED_STATE_KEY) {
            bundleOf("session_id" to sessionId, WebShareData.EXTRA to shareData, AppShareItem.EXTRA to app,
                "downloaded_remote_result_file" to resultFile?.path)
        }
    }

    fun release() {
        host.savedStateRegistry.unregisterSavedStateProvider(SAVED_STATE_KEY)
    }

    fun save() = request(null, true)

    fun download() = save()

    fun shareTo(app: AppShareItem) = request(app, false)

    @Suppress("UNCHECKED_CAST")
    private fun request(app: AppShareItem?, save: Boolean) {
        // A save passes a null app, so a later sharePending cannot send to the app chosen before.
        this.app = app
        pendingSave = save
        pendingShareId = sessionId
        // The cast gives the callback the type requestPermission takes: a callback for a map of
        // permission names to grants.
        permissionHelper.requestPermission(PermissionHelper.STORAGE_PERMISSION, null, true, WebSharePermissionCallback(this) as ActivityResultCallback<Map<String, Boolean>>)
    }

    fun sharePending() {
        pendingShareId = -1.0
        val remote = shareData.remoteResultUri
        if (pendingSave) {
            // A save without a remote result does nothing, not even the callback.
            if (remote == null) return
            val liveData = MutableLiveData<DownloadResult>()
            // LiveData delivers only while the host is started, so the notice and the callback
            // come once Downloader posts a result and the host is visible.
            liveData.observe(host) {
                Downloader.createDownloadedNotice(context, ProcessingResultEvent.Kind.getKindByFileExtension(remote.toString())).show()
                callback.onShare()
            }
            Downloader(context.applicationContext as Application).download(
                DownloadInputData(DownloadUniqueId(remote), null, false, false, null), host.lifecycleScope, liveData)
            return
        }
        val target = app ?: return
        // With no remote result only text is shared: send builds a text/plain intent that carries
        // the share url.
        if (remote == null) return send(target, null)
        processResultUri { send(target, it) }
    }

    /** Fetches the remote result into resultFile; with no follow-up, that is the share. */
    fun processResultUri() = processResultUri { callback.onShare() }

    private fun processResultUri(then: (File) -> Unit) {
        val remote = shareData.remoteResultUri ?: return
        // Runs on the host's lifecycle scope, so the fetch is cancelled when the host is
        // destroyed.
        host.lifecycleScope.launch {
            try {
                val file = withContext(Dispatchers.IO) {
                    // When the check returns true, the current resultFile is reused and no request
                    // is made.
                    if (WebShareFileExistsCheck(this@WebShareProcessor).invoke() as Boolean) return@withContext resultFile!!
                    // The timestamp keeps fetches apart, and the remote extension lets send later
                    // tell the kind from the file path.
                    val file = File(context.cacheDir, "web_share_" + System.currentTimeMillis() + "." + Utils.getExtension(remote))
                    val body = OkHttpUtils.getClient(context).newCall(Request.Builder().url(remote.toString()).build()).execute()
                        .also { if (!it.isSuccessful) { it.close(); throw HttpException(it.code, it.message) } }.body!!
                    UtilsCommon.copyToFile(body.byteStream(), file)
                    file
                }
                // Back on the main thread; any failure, HttpException included, goes to
                // ErrorHandler and neither sets the file nor runs the follow-up.
                resultFile = file
                then(file)
            } catch (e: Exception) {
                ErrorHandler.handle(context, TAG, e)
            }
        }
    }

    private fun send(app: AppShareItem, file: File?) {
        // setClassName targets the chosen activity directly, so no chooser is shown.
        val intent = Intent(Intent.ACTION_SEND).setClassName(app.info.activityInfo.packageName, app.info.activityInfo.name)
        if (file == null) {
            intent.setType("text/plain")
        } else {
            val uri = Utils.getFileProviderUri(context, file)
            // The file's extension picks the MIME type, and the read grant lets the target app
            // open the FileProvider uri.
            intent.setType(mimeType(ProcessingResultEvent.Kind.getKindByFileExtension(file.path))).putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        shareData.shareUrl?.let { intent.putExtra(Intent.EXTRA_TEXT, it.toString()) }
        context.startActivity(host.prepareIntent(intent))
        // The callback fires as soon as the activity is started, not when the target app finishes.
        callback.onShare()
    }

    companion object {
        const val SAVED_STATE_KEY = "web_share_processor"
        private val TAG = KtUtils.getTag2(WebShareProcessor::class)
        /**
         * Maps provider numbers to the one package their shares may go to; a provider not in the
         * map lists every matching app.
         */
        private val PROVIDER_PACKAGES = mapOf(1 to "com.instagram.android", 12 to "com.zhiliaoapp.musically")

        private fun mimeType(kind: ProcessingResultEvent.Kind) = when (kind) {
            ProcessingResultEvent.Kind.URL -> "text/plain"
            ProcessingResultEvent.Kind.VIDEO -> "video/*"
            ProcessingResultEvent.Kind.GIF -> "image/gif"
            else -> "image/*"
        }

        /** The result's kind when there is a result; the URL otherwise. */
        @JvmStatic
        fun getContentKinds(url: String?, resultUri: Uri?): ArrayList<ProcessingResultEvent.Kind> = when {
            resultUri != null -> arrayListOf(ProcessingResultEvent.Kind.getKindByFileExtension(resultUri.toString()))
            url != null -> arrayListOf(ProcessingResultEvent.Kind.URL)
            else -> arrayListOf()
        }

        /** The apps that take the first kind; a provider with a known app keeps only that app. */
        @JvmStatic
        fun getShareApps(context: Context, kinds: ArrayList<ProcessingResultEvent.Kind>, provider: Int, igShareTo: Array<String>?): List<AppShareItem> {
            // Only the first kind counts; an empty list yields no apps.
            val kind = kinds.firstOrNull() ?: return emptyList()
            val pkg = PROVIDER_PACKAGES[provider]
            // Provider 1 keeps only the activities of its mapped package, while provider 0, absent
            // from the map, keeps them all.
            return context.packageManager.queryIntentActivities(Intent(Intent.ACTION_SEND).setType(mimeType(kind)), 0)
                .filter { pkg == null || it.activityInfo.packageName == pkg }
                .map { AppShareItem(it) }
        }
    }
}
