/*
 * Carries a downloaded file's URI and its auto-download flag.
 */
package com.norvenia.photolab.services.download

import android.net.Uri

data class DownloadResult(
        val uri: Uri,
        val isAutoDownload: Boolean
)
