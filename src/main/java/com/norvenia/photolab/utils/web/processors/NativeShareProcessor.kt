/*
 * Handles the "nativeShare" web action. It reads the share parameters from the action URI, checks
 * them, and packs them into a WebShareData. It then either shares at once through a single
 * WebShareProcessor or opens WebShareActivityPortrait so the user can pick a target. The page's
 * callback function name is kept in callbackFunc and saved and restored through a Bundle, so
 * sendResult can still answer the page after the owner is recreated. Invalid input is reported
 * through actionCallBack.onFailure, and the action still counts as handled. Results come back
 * through shareCallback on the direct path and through resultLauncher's NativeShareResultHandler
 * on the activity path; both are built around this instance.
 */
package com.norvenia.photolab.utils.web.processors

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import androidx.activity.result.contract.ActivityResultContracts
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.activities.portrait.WebShareActivityPortrait
import com.norvenia.photolab.events.BaseEvent
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.models.WebShareData
import com.norvenia.photolab.models.WebShareIgData
import com.norvenia.photolab.models.WebShareSnapchatData
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.PermissionHelper
import com.norvenia.photolab.utils.ShareHelper.IgShareTo
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.photolab.utils.lifecycle.SavedStateHelper
import com.norvenia.photolab.utils.web.JsController
import com.norvenia.photolab.utils.web.WebActionUriParser
import com.norvenia.photolab.utils.web.WebShareProcessor
import com.norvenia.stickers.utils.UtilsCommon
import unnamed.NativeShareCallback
import unnamed.NativeShareResultHandler
import java.util.Locale

/**
 * process claims only the "nativeShare" action and returns false for any other, so the caller can
 * offer it elsewhere.
 */
class NativeShareProcessor(
    val activity: ActivityOrFragment,
    private val actionCallBack: WebActionUriParser.ActionCallBack,
    private val jsController: JsController,
) : SavedStateHelper(activity, TAG), WebActionUriParser.ActionProcessor {

    // SavedState
    private var callbackFunc: String? = null
    /**
     * Handed to every WebShareProcessor created below, so they all share one permission helper.
     */
    private val permissionHelper = PermissionHelper(activity)
    private val shareCallback = NativeShareCallback(this)
    /**
     * Registered once at construction, and used only by the multiple-providers path at the end of
     * process.
     */
    private val resultLauncher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        NativeShareResultHandler(this)
    )

    /**
     * Holds the processor from the most recent direct share; it is released before a new one
     * replaces it.
     */
    private var shareProcessor: WebShareProcessor? = null

    /**
     * Only callbackFunc survives recreation; shareProcessor and the parsed share data are not
     * saved.
     */
    override fun saveState(): Bundle {
        val state = Bundle()
        state.putString(ARG_CALLBACK_FUNC, callbackFunc)
        return state
    }

    override fun restoreState(state: Bundle) {
        callbackFunc = state.getString(ARG_CALLBACK_FUNC)
    }

    override fun process(action: String, uri: Uri): Boolean {
        when (action) {
            "nativeShare" -> {
                // A dead owner swallows the action: it returns handled without sending any failure
                // or result to the page.
                if (activity.isDead()) {
                    return true
                }
                // Assigned before any check, so every onFailure below and any later sendResult
                // address this request's callback function.
                callbackFunc = uri.getQueryParameter("func")
                val url = uri.getQueryParameter("url")
                val imageUrl = uri.getQueryParameter("imageUrl")
                val providersStr = uri.getQueryParameter("providers")
                val hashtag = uri.getQueryParameter("hashtag")
                val closeAfterShare = uri.getQueryParameter("close_after_share")
                val noSound = uri.getQueryParameter("no_sound")
                val autoSave = uri.getQueryParameter("autosave")
                val igDirect = uri.getQueryParameter("ig_direct")
                val igShareTo = uri.getQueryParameter("ig_share_to")
                val snSticker = uri.getQueryParameter("sticker_url")
                val snAttachment = uri.getQueryParameter("attachment_url")
                val snCaption = uri.getQueryParameter("caption_text")

                val snPosX = uri.getQueryParameter("sc_sticker_posx")
                val snPosY = uri.getQueryParameter("sc_sticker_posy")
                val snRotation = uri.getQueryParameter("sc_sticker_rotation")
                val snWidth = uri.getQueryParameter("sc_sticker_width")
                val snHeight = uri.getQueryParameter("sc_sticker_height")

                // With no callback function nothing can be answered, so the failure is reported
                // with a null function name.
                if (TextUtils.isEmpty(callbackFunc)) {
                    actionCallBack.onFailure(uri, null, "missing callback func", null)
                    return true
                }

                // Providers must be a bracketed list of at least three characters, e.g. "[1]";
                // "[]", "1,2" or a missing value fail here.
                if (providersStr == null || providersStr.length < 3 || !providersStr.startsWith(
                        "["
                    ) || !providersStr.endsWith("]")
                ) {
                    actionCallBack.onFailure(uri, callbackFunc, "Invalid providers", null)
                    return true
                }

                // Brackets and spaces are stripped, e.g. "[1, 4]" becomes "1,4" and then the
                // IntArray [1, 4]. A non-integer entry such as "[1,x]" throws, is logged, and
                // leaves providers null instead of failing the action.
                val providersNoSpaces = providersStr.substring(1, providersStr.length - 1)
                    .replace(" ", "")
                val providers: IntArray? = try {
                    if (!TextUtils.isEmpty(providersNoSpaces)) {
                        val providersDivided = UtilsCommon.split(providersNoSpaces, ',')
                        if (providersDivided != null) IntArray(providersDivided.size) {
                            providersDivided[it].toInt()
                        } else null
                    } else null
                } catch (e: Throwable) {
                    Log.e(UtilsCommon.TAG, "parseInts('$providersNoSpaces', ,", e)
                    AnalyticsUtils.logException(e, null)
                    null
                }

                // provider 11 may share without url and imageUrl
                if (TextUtils.isEmpty(url) && TextUtils.isEmpty(imageUrl)
                    && (providers == null || providers.size != 1 || providers[0] != 11)
                ) {
                    // Reached only when both url and imageUrl are empty and providers is not
                    // exactly [11]; for example "[11]" with no urls passes, while "[11,1]" fails.
                    actionCallBack.onFailure(
                        uri,
                        callbackFunc,
                        "url or imageUrl must have a value",
                        null
                    )
                    return true
                }

                val shareUrl = if (url != null) Uri.parse(url) else null
                val shareImageUrl = if (imageUrl != null) Uri.parse(imageUrl) else null
                // A missing hashtag falls back to the fixed default; an empty one is kept as
                // given.
                val shareHashTag = hashtag ?: "#ArtBot"
                // These flags accept only "1" or "0". Any other value reports a failure but
                // parsing goes on with the default: false for the first three and true for
                // ig_direct.
                val closeAfterShareBool =
                    parseBoolParam(closeAfterShare, false, uri, "close_after_share parse error")
                val noSoundBool = parseBoolParam(noSound, false, uri, "no_sound parse error")
                val autoSaveBool = parseBoolParam(autoSave, false, uri, "autoSave parse error")
                val igDirectBool = parseBoolParam(igDirect, true, uri, "ig_direct parse error")

                // Targets are split on '|', lowercased and kept only if they equal the Feed,
                // Stories or Direct value of IgShareTo. Each target is kept once, and the result
                // is null when nothing valid remains.
                val igShareToNoSpaces = igShareTo?.replace(" ", "")
                val igShareTargets: Array<String>? = try {
                    if (TextUtils.isEmpty(igShareToNoSpaces)) {
                        null
                    } else {
                        val igShareToDiv =
                            if (UtilsCommon.contains(igShareToNoSpaces!!, '|')) igShareToNoSpaces.split("|")
                                .toTypedArray() else arrayOf(igShareToNoSpaces)

                        // The capacity matches the three target names that can be accepted.
                        val igShareToList = ArrayList<String>(3)
                        for (target in igShareToDiv) {
                            if (TextUtils.isEmpty(target)) {
                                continue
                            }
                            val targetName = target.lowercase(Locale.US)
                            if (targetName == IgShareTo.Feed.value || targetName == IgShareTo.Stories.value || targetName == IgShareTo.Direct.value) {
                                if (!igShareToList.contains(targetName)) {
                                    igShareToList.add(targetName)
                                }
                            }
                        }
                        if (igShareToList.size > 0)
                            igShareToList.toTypedArray()
                        else
                            null
                    }
                } catch (e: Throwable) {
                    actionCallBack.onFailure(uri, callbackFunc, "Invalid ig_share_to", e)
                    return true
                }

                // An empty coordinate becomes null. A non-numeric one also becomes null, after its
                // failure message is reported, and processing continues.
                val snapchatStickerPosX =
                    parseDoubleParam(snPosX, null, uri, "sc_sticker_posx parse error")
                val snapchatStickerPosY =
                    parseDoubleParam(snPosY, null, uri, "sc_sticker_posy parse error")
                val snapchatStickerRotation =
                    parseDoubleParam(snRotation, null, uri, "sc_sticker_rotation parse error")
                val snapchatStickerWidth =
                    parseDoubleParam(snWidth, null, uri, "sc_sticker_width parse error")
                val snapchatStickerHeight =
                    parseDoubleParam(snHeight, null, uri, "sc_sticker_height parse error")

                val shareData = WebShareData(
                    shareUrl,
                    shareImageUrl,
                    providers,
                    shareHashTag,
                    noSoundBool,
                    autoSaveBool,
                    closeAfterShareBool,
                    WebShareIgData(igDirectBool, igShareTargets),
                    WebShareSnapchatData(
                        snSticker, snAttachment, snCaption,
                        snapchatStickerPosX, snapchatStickerPosY, snapchatStickerRotation, snapchatStickerWidth, snapchatStickerHeight,
                    )
                )

                // The direct path needs exactly one provider other than 9, and provider 1 also
                // needs exactly one Instagram target. For example, [1] with "feed|stories" falls
                // through to the activity. An empty or multi-entry list also goes to the activity.
                if (providers != null && providers.size == 1
                    && providers[0] != 9
                    && (providers[0] != 1 || (igShareTargets != null && igShareTargets.size == 1))
                ) {
                    val provider = providers[0]
                    // Provider 12 needs an imageUrl whose extension maps to GIF or VIDEO; without
                    // imageUrl the kind is null and the check fails.
                    if (provider == 12) {
                        val kind =
                            if (shareImageUrl != null) ProcessingResultEvent.Kind.getKindByFileExtension(
                                shareImageUrl.toString()
                            ) else null
                        if (kind != ProcessingResultEvent.Kind.GIF && kind != ProcessingResultEvent.Kind.VIDEO) {
                            actionCallBack.onFailure(
                                uri,
                                callbackFunc,
                                "provider TikTok should be used only with video sharing",
                                null
                            )
                            return true
                        }
                    }

                    // Providers 0 and 13 skip the app lookup and leave apps null. Provider 11 with
                    // no urls looks up apps for URL content only; the rest use the kinds derived
                    // from url and imageUrl. If no app matches, the page gets result 0.
                    val apps = if (provider != 0 && provider != 13) {
                        val kinds = if (provider == 11 && TextUtils.isEmpty(url)
                            && TextUtils.isEmpty(imageUrl)
                        ) arrayListOf(
                            ProcessingResultEvent.Kind.URL
                        ) else WebShareProcessor.getContentKinds(url, shareImageUrl)
                        val items = WebShareProcessor.getShareApps(
                            activity.requireContext(),
                            kinds,
                            provider, igShareTargets
                        )
                        if (UtilsCommon.isEmpty(items)) {
                            sendResult(false)
                            return true
                        }
                        items
                    } else {
                        null
                    }

                    // Direct sharing happens for providers 0 and 13 or when exactly one app
                    // matched. Two or more matching apps fall through to the activity so the user
                    // can choose.
                    if (apps == null || apps.size == 1) {
                        //single provider mode
                        shareProcessor?.release()
                        val shareProcessor = WebShareProcessor(
                            activity,
                            BaseEvent.getSessionId(),
                            shareData,
                            shareCallback,
                            apps?.get(0),
                            null, permissionHelper
                        )
                        this.shareProcessor = shareProcessor
                        // 0 only saves. 13 needs imageUrl (otherwise result 0) and then calls
                        // processResultUri. Any other provider saves first when autosave is "1"
                        // and then shares to the single matched app.
                        when (provider) {
                            0 -> {
                                shareProcessor.save()
                            }

                            13 -> {
                                if (UtilsCommon.isEmpty(shareImageUrl)) {
                                    sendResult(false)
                                    return true
                                }
                                shareProcessor.processResultUri()
                            }

                            else -> {
                                if (autoSaveBool) {
                                    shareProcessor.save()
                                }

                                val app = apps?.get(0)
                                if (app != null) {
                                    shareProcessor.shareTo(app)
                                }
                            }
                        }
                        return true
                    }
                }

                //multiple providers mode
                val context = activity.requireContext()
                // The multiple-providers path passes the session id and the full share data to the
                // activity; its result returns through resultLauncher.
                val intent = Intent(context, WebShareActivityPortrait::class.java)
                intent.putExtra("session_id", BaseEvent.getSessionId())
                intent.putExtra(WebShareData.EXTRA, shareData)
                resultLauncher.launch(activity.prepareIntent(intent), null)
                activity.afterActivityStart()
                return true
            }

            else -> return false
        }
    }

    @Suppress("SameParameterValue")
    private fun parseDoubleParam(
        value: String?,
        def: Double?,
        uri: Uri,
        message: String
    ): Double? {
        // Only an empty value yields def. An unparsable one such as "abc" reports message through
        // onFailure, prints the stack trace and yields null, e.g. "12.5" gives 12.5.
        return if (TextUtils.isEmpty(value)) {
            def
        } else try {
            value!!.toDouble()
        } catch (t: Throwable) {
            actionCallBack.onFailure(uri, callbackFunc, message, t); t.printStackTrace(); null
        }
    }

    @Suppress("SameParameterValue")
    private fun parseBoolParam(
        value: String?, def: Boolean,
        uri: Uri, message: String
    ): Boolean {
        // Words like "true" are not accepted: they report the failure, log the value and uri, and
        // return def.
        return when {
            TextUtils.isEmpty(value) -> def
            value == "1" -> true
            value == "0" -> false
            else -> {
                actionCallBack.onFailure(uri, callbackFunc, message, null)
                Log.e(TAG, "$message, value=${value}, uri=${uri}")
                def
            }
        }
    }

    /**
     * Builds a JavaScript call such as cb({"result":1}) for success or cb({"result":0}) otherwise.
     * It does nothing when no callback function is known.
     */
    fun sendResult(success: Boolean) {
        if (TextUtils.isEmpty(callbackFunc)) {
            return
        }
        val result = "$callbackFunc({\"result\":${if (success) 1 else 0}})"
        jsController.flushScripts(result)
    }

    companion object {
        private val TAG = KtUtils.getTag2(NativeShareProcessor::class)
        /**
         * Bundle key under which callbackFunc is saved.
         */
        private const val ARG_CALLBACK_FUNC = "func"
    }
}
