/*
 * Handles the "banner" web action by opening WebBannerActivity for the placement named in the URI;
 * every other query parameter is passed along as an info map. When the page supplies a close
 * callback through "onClose", or its lowercase "onclose" spelling, the banner is started through
 * resultLauncher with OpenBannerResultCallback. That callback's name is kept in onCloseJsFun,
 * which is saved and restored through a Bundle. Without a close callback the activity is started
 * plainly and no result comes back. Any action other than "banner" returns false.
 */
package com.norvenia.photolab.utils.web.processors

import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import androidx.activity.result.contract.ActivityResultContracts
import com.norvenia.photolab.activities.WebBannerActivity
import com.norvenia.photolab.models.Banner
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.photolab.utils.lifecycle.SavedStateHelper
import com.norvenia.photolab.utils.web.JsController
import com.norvenia.photolab.utils.web.WebActionUriParser
import unnamed.OpenBannerResultCallback
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

class OpenBannerProcessor(
    private val activity: ActivityOrFragment,
    private val actionCallBack: WebActionUriParser.ActionCallBack,
    val jsController: JsController,
) : SavedStateHelper(activity, TAG), WebActionUriParser.ActionProcessor {
    // SavedState
    var onCloseJsFun: String? = null

    /**
     * Registered at construction; the callback is given this processor, through which onCloseJsFun
     * and jsController are reachable.
     */
    private val resultLauncher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        OpenBannerResultCallback(this)
    )

    override fun saveState(): Bundle {
        val state = Bundle()
        state.putString(ARG_ON_CLOSE_JS_FUN, onCloseJsFun)
        return state
    }

    override fun restoreState(state: Bundle) {
        onCloseJsFun = state.getString(ARG_ON_CLOSE_JS_FUN)
    }

    override fun process(action: String, uri: Uri): Boolean {
        when (action) {
            "banner" -> {
                val context = activity.requireContext()
                // func is read only so a missing placement can be reported against it.
                val func = uri.getQueryParameter(URI_PARAM_FUNC)
                val placement = uri.getQueryParameter(URI_PARAM_PLACEMENT)
                if (TextUtils.isEmpty(placement)) {
                    actionCallBack.onFailure(uri, func, "missing placement", null)
                    return true
                }
                // The camel-case key wins; the lowercase key is read only when onClose is empty.
                var onClose = uri.getQueryParameter(URI_PARAM_ON_CLOSE)
                if (TextUtils.isEmpty(onClose)) {
                    onClose = uri.getQueryParameter(URI_PARAM_ON_CLOSE_OLD)
                }
                // Reserved keys are left out, e.g. "?placement=p&onClose=f&src=x" yields {src=x}.
                // For a repeated key getQueryParameter gives its first value.
                val info = HashMap<String, String?>()
                for (key in ArrayList(uri.queryParameterNames).filterNot {
                    it == URI_PARAM_FUNC || it == URI_PARAM_PLACEMENT || it == URI_PARAM_ON_CLOSE || it == URI_PARAM_ON_CLOSE_OLD
                }) {
                    info[key] = uri.getQueryParameter(key)
                }
                // Overwritten on every banner action, even with null, so a callback from an
                // earlier banner is not reused.
                onCloseJsFun = onClose
                val banner = Banner(
                    placement!!, context
                )
                val bannerIntent = WebBannerActivity.createIntentWithParams(
                    context, banner,
                    info, false
                )
                // Without a close callback the banner goes through the context directly and the
                // launcher's callback never runs.
                if (TextUtils.isEmpty(onClose)) {
                    context.startActivity(bannerIntent)
                } else {
                    resultLauncher.launch(bannerIntent, null)
                }
                return true
            }

            else -> return false
        }
    }

    companion object {
        private val TAG = KtUtils.getTag2(OpenBannerProcessor::class)
        private const val ARG_ON_CLOSE_JS_FUN = "on_close_js_fun"
        private const val URI_PARAM_ON_CLOSE = "onClose"
        /**
         * Evaluates to "onclose".
         */
        private val URI_PARAM_ON_CLOSE_OLD = URI_PARAM_ON_CLOSE.lowercase(Locale.US)
        private const val URI_PARAM_FUNC = "func"
        private const val URI_PARAM_PLACEMENT = "placement"
    }
}
