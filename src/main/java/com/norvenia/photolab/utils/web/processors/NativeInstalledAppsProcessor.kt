/*
 * Tells a web page which of the apps it names are installed. process splits the comma list in
 * apps, keeps only the installed entries and calls func with them as JSON. Without a context the
 * action is declined with false, before func is even checked.
 */
package com.norvenia.photolab.utils.web.processors

import android.content.Context
import android.net.Uri
import com.norvenia.photolab.client.InstalledApps
import com.norvenia.photolab.models.gson.Helper
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.web.JsController
import com.norvenia.photolab.utils.web.WebActionUriParser

/** `nativeInstalledApps?func=F&apps=P1,P2`: calls F with {"apps": [those of P1, P2 installed]}. */
class NativeInstalledAppsProcessor(
    private val context: Context?,
    private val actionCallBack: WebActionUriParser.ActionCallBack,
    private val jsController: JsController?,
) : WebActionUriParser.ActionProcessor {

    override fun process(action: String, uri: Uri): Boolean {
        if (action != "nativeInstalledApps" || context == null) return false
        val func = uri.getQueryParameter("func")
        if (func.isNullOrEmpty()) {
            actionCallBack.onFailure(uri, null, "missing callback func", null)
            return true
        }
        // Example: apps="a.b, ,c.d" splits into "a.b", " " and "c.d". Trimming and dropping blanks
        // leaves a.b and c.d, and only the installed ones are kept. A missing apps parameter
        // becomes "", which also yields an empty list.
        val apps = uri.getQueryParameter("apps").orEmpty().split(',').map { it.trim() }
            .filter { it.isNotEmpty() && Utils.isAppInstalled(it, context) }
        jsController?.flushScripts("$func(${Helper.getGson().toJson(InstalledApps(apps))})")
        return true
    }
}
