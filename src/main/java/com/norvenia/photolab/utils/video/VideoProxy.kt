package com.norvenia.photolab.utils.video

import android.content.Context
import android.net.Uri

object VideoProxy {
    /** The https form of a video url (players refuse cleartext http); null for an empty url. */
    @JvmStatic
    fun getProxyUrl(context: Context, url: String?): String? {
        if (url.isNullOrEmpty()) return null
        val uri = Uri.parse(url)
        return if ("http".equals(uri.scheme, true)) uri.buildUpon().scheme("https").build().toString() else url
    }
}
