/*
 * Gives a web page the device parameters used for analytics, including geoip. On getCommonParams
 * it collects them, serialises them with Gson and calls the page's func with that JSON. Any other
 * action returns false, and a missing func goes to onFailure and returns true.
 */
package com.norvenia.photolab.utils.web.processors

import android.content.Context
import android.net.Uri
import com.norvenia.photolab.models.gson.Helper
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.photolab.utils.web.JsController
import com.norvenia.photolab.utils.web.WebActionUriParser

/** `getCommonParams?func=F`: calls F with the device params that the app adds to its page URLs. */
class GetCommonParamsProcessor(
    private val context: Context,
    private val actionCallBack: WebActionUriParser.ActionCallBack,
    private val jsController: JsController?,
) : WebActionUriParser.ActionProcessor {

    override fun process(action: String, uri: Uri): Boolean {
        if (action != "getCommonParams") return false
        val func = uri.getQueryParameter("func")
        if (func.isNullOrEmpty()) {
            actionCallBack.onFailure(uri, null, "missing callback func", null)
            return true
        }
        val params = AnalyticsDeviceInfo.getInstance(context).getAnalyticsParamsWithGeoip(context)
        // Gson turns params into a JSON literal, which is also valid JavaScript, so it is spliced
        // straight into the call text as F({...}).
        jsController?.flushScripts("$func(${Helper.getGson().toJson(params)})")
        return true
    }
}
