package com.norvenia.photolab.services

import android.content.Context
import android.net.Uri
import com.norvenia.photo.opeapi.exceptions.ImageUrlNotFound
import com.norvenia.photolab.models.AnalyticsInfo
import com.norvenia.photolab.utils.analytics.AnalyticsUtils

/** Hears of uploaded photos that the processing server no longer has. */
object RemoteRecentCheckerService {
    /** Reports the lost photo (with the effect it was for). */
    @JvmStatic
    fun onRemoteUriNotFound(context: Context, uri: Uri, analyticsInfo: AnalyticsInfo) {
        AnalyticsUtils.logException(ImageUrlNotFound("$uri (${analyticsInfo.analyticId})"), context)
    }
}
