/*
 * Answers a web page's request for the app's version code by calling the page's JavaScript
 * function with it. process claims only the getAppVersionCode action; a missing func is reported
 * through onFailure and the action still counts as handled.
 */
package com.norvenia.photolab.utils.web.processors

import android.net.Uri
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.photolab.utils.web.JsController
import com.norvenia.photolab.utils.web.WebActionUriParser

/** `getAppVersionCode?func=F`: calls F with the app's version code. */
class GetAppVersionCodeProcessor(
    private val actionCallBack: WebActionUriParser.ActionCallBack,
    private val jsController: JsController?,
) : WebActionUriParser.ActionProcessor {

    override fun process(action: String, uri: Uri): Boolean {
        if (action != "getAppVersionCode") return false
        val func = uri.getQueryParameter("func")
        if (func.isNullOrEmpty()) {
            actionCallBack.onFailure(uri, null, "missing callback func", null)
            return true
        }
        // With a null jsController nothing is sent, yet true is still returned.
        jsController?.flushScripts("$func(${AnalyticsDeviceInfo.versionCode})")
        return true
    }
}
