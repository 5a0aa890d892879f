/*
 * Lets a web page pick photos through the native chooser and get their uploaded URLs back. process
 * stores the page's callback name and launches the chooser. The launcher, registered when the
 * processor is built, receives the result and calls the stored name with the photo list. The name
 * goes through saveState and restoreState, so a result that arrives after the state is restored
 * can still be sent to the page.
 */
package com.norvenia.photolab.utils.web.processors

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import com.norvenia.photolab.activities.WebPhotoChooserActivity
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.models.gson.Helper
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.photolab.utils.lifecycle.SavedStateHelper
import com.norvenia.photolab.utils.web.JsController
import com.norvenia.photolab.utils.web.WebActionUriParser

/**
 * `nativePhotoSelect?func=F[&crop=1][&camera=1]`: opens the web photo chooser (with camera=1, back
 * from it opens the camera); F gets {"photos": [the uploaded URLs of the chosen photos]} (empty when
 * the chooser is closed without a choice).
 */
class NativePhotoSelectProcessor(
    private val activity: ActivityOrFragment,
    private val actionCallBack: WebActionUriParser.ActionCallBack,
    private val jsController: JsController?,
) : SavedStateHelper(activity, TAG), WebActionUriParser.ActionProcessor {

    /**
     * Callback name of the latest request. Each new request overwrites it, so a result always
     * answers the func asked for last.
     */
    private var callbackFunc: String? = null

    /**
     * Any result code other than RESULT_OK gives null models, which orEmpty turns into an empty
     * list, so F is still called with {"photos": []}.
     */
    private val resultLauncher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val models = if (result.resultCode != Activity.RESULT_OK) null
        else Utils.getParcelableArray(result.data?.extras, CropNRotateModel.TAG, Array<CropNRotateModel>::class.java)
        // Each entry is the remote half of the model's uri pair, not the local file.
        val photos = models.orEmpty().map { it.uriPair.remote.toString() }
        // Nothing is sent when no func was stored or jsController is null.
        callbackFunc?.let { jsController?.flushScripts("$it(${Helper.getGson().toJson(mapOf("photos" to photos))})") }
    }

    override fun saveState(): Bundle = Bundle().apply { putString(ARG_FUNC, callbackFunc) }

    override fun restoreState(state: Bundle) {
        callbackFunc = state.getString(ARG_FUNC)
    }

    override fun process(action: String, uri: Uri): Boolean {
        if (action != "nativePhotoSelect") return false
        val func = uri.getQueryParameter("func")
        if (func.isNullOrEmpty()) {
            actionCallBack.onFailure(uri, null, "missing callback func", null)
            return true
        }
        // While UI actions are blocked, the request is swallowed: no callback is made and func is
        // not stored.
        if (activity.isUiActionBlocked) return true
        callbackFunc = func
        val template = TemplateModel(-1L, "native_photo_select", 1, null, null, null, null, null, 1f, 1f, null, 0)
        // crop and camera are switched on only when their parameter is exactly "1". Any other
        // value, or no parameter, leaves them off.
        val intent = WebPhotoChooserActivity.createPhotoChooserIntent(activity.requireContext(), template, false, "1" == uri.getQueryParameter("crop"), "1" == uri.getQueryParameter("camera"), false)
        resultLauncher.launch(activity.prepareIntent(intent))
        activity.afterActivityStart()
        return true
    }

    companion object {
        private val TAG = KtUtils.getTag2(NativePhotoSelectProcessor::class)
        private const val ARG_FUNC = "func"
    }
}
