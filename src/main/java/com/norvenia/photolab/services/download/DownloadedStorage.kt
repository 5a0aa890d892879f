/*
 * Records finished downloads in two parallel lists; add and remove keep each id at the same index
 * as its URI.
 */
package com.norvenia.photolab.services.download

import android.net.Uri
import com.norvenia.photolab.utils.singleton.SingletonHolder

class DownloadedStorage private constructor() {

    val ids = ArrayList<DownloadUniqueId>()

    val uris = ArrayList<Uri>()

    fun add(id: DownloadUniqueId, result: Uri) {
        ids.add(id)
        uris.add(result)
    }

    fun remove(id: DownloadUniqueId) {
        // The id must be present, since index -1 makes removeAt throw.
        val index = ids.indexOf(id)
        ids.removeAt(index)
        uris.removeAt(index)
    }

    companion object : SingletonHolder<DownloadedStorage>({ DownloadedStorage() })
}
