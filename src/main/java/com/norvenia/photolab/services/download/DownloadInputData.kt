/*
 * Holds one download request, resolving the URI to fetch and deriving its string form, collage
 * flag, file extension and result kind once at construction.
 */
package com.norvenia.photolab.services.download

import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.webkit.MimeTypeMap
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.stickers.controls.CollageView

class DownloadInputData(
        val id: DownloadUniqueId,
        uri: Uri?,
        val isAutoDownload: Boolean,
        val isSilent: Boolean,
        val sourceUri: Uri?
) {

    val downloadUri: Uri = uri ?: id.uri
    /**
     * Id extras apply only when no explicit uri was passed; otherwise extras is null.
     */
    val extras: Bundle? = if (uri == null) id.extras else null
    val uriString: String = downloadUri.toString()
    val isCollage = CollageView.isCollage(extras)

    /**
     * An empty extension falls back to jpg.
     */
    val fileExtension: String = MimeTypeMap.getFileExtensionFromUrl(uriString).let {
        if (TextUtils.isEmpty(it)) "jpg" else it
    }

    val kind: ProcessingResultEvent.Kind = ProcessingResultEvent.Kind.getKindByFileExtension(uriString)

    override fun toString() = uriString

}
