/*
 * Identifies a download by its URI, optional tag and optional extras; equality drives the indexOf
 * lookups that match a request to an already stored download.
 */
package com.norvenia.photolab.services.download

import android.net.Uri
import android.os.Bundle
import com.norvenia.stickers.utils.UtilsCommon

class DownloadUniqueId(val uri: Uri, val tag: String?, val extras: Bundle?) {

    constructor(uri: Uri): this(uri, null, null)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Only exact DownloadUniqueId classes compare equal, not subclasses.
        if (javaClass != other?.javaClass) return false

        other as DownloadUniqueId

        if (uri != other.uri) return false
        if (tag != other.tag) return false
        // Extras are compared without the "last_action_time" entry
        if (!UtilsCommon.bundlesEqual(extras, other.extras, "last_action_time")) return false

        return true
    }

    override fun hashCode(): Int {
        var result = uri.hashCode()
        // A null tag hashes the same as an empty string.
        result = 31 * result + (tag ?: "").hashCode()
        result = 31 * result + (extras ?: 0).hashCode()
        return result
    }
}
