/*
 * Holds the app's analytics event calls in one object. Most event methods pair each argument with
 * a param key and pass the pairs to the private send. send turns every value into a string and
 * hands the event to the manager from AnalyticsWrapper without forcing a flush. trackScreenEvent
 * builds its params itself so the caller can choose forceFlush. Booleans go out as 1 or 0 through
 * the private i extension, and enum arguments go out by their constant name. The helpers normalize
 * or split long values, measure bodies, and read a session index and a source from the
 * SharedPreferences file named by TAG.
 */
package com.norvenia.photolab.utils.analytics

import android.app.Activity
import android.content.Context
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.models.CompositionModel
import com.norvenia.photolab.models.TemplateModel

/**
 * The app's analytics events. Each is sent through AnalyticsWrapper's manager, named after the
 * call in snake case, with the call's values as params.
 */
object AnalyticsEvent {
    /**
     * Also serves as the name of the private SharedPreferences file that prefs opens, so
     * getSessionIdx and getSource read from a file called AnalyticsEvent.
     */
    @JvmField
    val TAG = "AnalyticsEvent"

    /** The result of the neuro-portrait editor, sent with the next share; -1 once it is sent. */
    @JvmField
    var neuroPortraitEditorResult = 0

    /** Sets the editor's result, unless it has already been sent. */
    @JvmStatic
    fun setNeuroPortraitEditorResult(result: Int) {
        // Once the field holds -1, later calls change nothing. For example, after it is set to -1,
        // setNeuroPortraitEditorResult(3) leaves it at -1, and only code that assigns the field
        // directly can reset it.
        if (neuroPortraitEditorResult != -1) neuroPortraitEditorResult = result
    }

    /**
     * send stringifies an enum argument to its constant name, so logPhotoSelected with Web sends
     * the param for=Web.
     */
    enum class PhotoSelectedFor { Default, Composition, Web }

    enum class TemplateSelectedFrom { Tab, Category, History, Composition, MyTemplate, UserTemplate }

    /**
     * value holds the lowercase text. Passing the constant itself to send would give its name,
     * CATEGORIES, so callers that want the lowercase form must pass value.
     */
    enum class CategorySelectedFrom(@JvmField val value: String) { CATEGORIES("categories") }

    /**
     * As with the other enums that carry a value, the lowercase text reaches an event only when
     * value is passed rather than the constant.
     */
    enum class PostprocessingSourceType(@JvmField val value: String) { FX("fx"), COMBO("combo") }

    /**
     * These constants have no value field, so any event that carries one sends the name exactly as
     * written, underscore included.
     */
    enum class ProcessingStage { Cache, UploadBg_1 }

    /**
     * value gives the lowercase form of each owner, such as own for Own. The name is Own.
     */
    enum class CommentOwner(@JvmField val value: String) {
        Description("description"), Own("own"), Author("author"), Other("other");

        companion object {
            /** Whose comment the selected one is: the post's description, the viewer's, the author's or another's. */
            @JvmStatic
            fun get(context: Context, commentUserId: Any?, authorUid: Any?, isDescription: Boolean): CommentOwner = when {
                // The description check runs first, so a description is reported as Description
                // even when the viewer or the author wrote it.
                isDescription -> Description
                // Both ids are compared as strings, so a Long 42 and the text 42 match. A null
                // commentUserId gives null on the left, which never equals the right side, because
                // toString on the profile id always yields a string.
                commentUserId?.toString() == com.norvenia.photolab.client.Profile.getUserId(context).toString() -> Own
                // This is checked after Own, so authors who view their own comment get Own, not
                // Author. If commentUserId and authorUid are both null, both sides are null and
                // the result is Author.
                commentUserId?.toString() == authorUid?.toString() -> Author
                else -> Other
            }
        }
    }

    /**
     * value is the snake-case text, for example postprocessing_composition for
     * PostprocessingComposition.
     */
    enum class ProcessingType(@JvmField val value: String) {
        Template("template"), Composition("composition"), Constructor("constructor"),
        Postprocessing("postprocessing"), PostprocessingComposition("postprocessing_composition");

        companion object {
            /**
             * Only the template's type decides the result: a CompositionModel gives Composition.
             * Any other template, or null, gives Template.
             */
            @JvmStatic
            fun getProcessingType(context: Context, template: TemplateModel?): ProcessingType =
                if (template is CompositionModel) Composition else Template

            /**
             * Like getProcessingType, this returns PostprocessingComposition only for a
             * CompositionModel. null or a plain template gives Postprocessing.
             */
            @JvmStatic
            fun getPostprocessingType(template: TemplateModel?): ProcessingType =
                if (template is CompositionModel) PostprocessingComposition else Postprocessing
        }
    }

    /**
     * Every event method except trackScreenEvent goes through here, so all of them are sent with
     * forceFlush false.
     */
    private fun send(context: Context?, name: String, vararg params: Pair<String, Any?>) {
        // With a null context the event is dropped without any error. Only logWebTabError,
        // logContentViewed and logBackPressed accept a nullable context.
        context ?: return
        val builder = EventParams.newBuilder()
        // Each value becomes its toString, such as 7 for an Int or Web for an enum. A null value
        // is passed on as null rather than as the text null.
        for ((key, value) in params) builder.putString(key, value?.toString())
        // The manager comes from the AnalyticsWrapper singleton, which is created on the first
        // call with this context.
        AnalyticsWrapper.getAnalyticManager(context).sendEvent(name, builder.build(), false)
    }

    /** An id or name as a param value: trimmed, with spaces as '_'. */
    @JvmStatic
    fun normalizeName(name: String?): String? = name?.trim()?.replace(' ', '_')

    /** Splits a long value over params name, name2 .. name<parts>, each at most 256 characters. */
    @JvmStatic
    fun putSplitParam(builder: EventParams.Builder, name: String, parts: Int, value: String?) {
        // A null value puts no param at all.
        value ?: return
        for (i in 0 until parts) {
            // Stops once the next chunk would start at or past the end. For example, 600
            // characters with parts 4 fill name (0..256), name2 (256..512) and name3 (512..600),
            // then break at i=3 because 768 >= 600. An empty value puts nothing, and text beyond
            // parts*256 is dropped.
            if (i * 256 >= value.length) break
            // The first chunk keeps the bare name, and later ones get the suffix i+1, so there is
            // no name1.
            builder.putString(if (i == 0) name else name + (i + 1), value.substring(i * 256, minOf(value.length, (i + 1) * 256)))
        }
    }

    /**
     * A null body counts as 0, the same as an empty one. checkBannerBody instead returns -1 for
     * empty bodies.
     */
    @JvmStatic
    fun getContentLength(body: String?): Int = body?.length ?: 0

    /** -1 for an empty banner body, otherwise its length. */
    @JvmStatic
    fun checkBannerBody(body: String?): Int = if (body.isNullOrBlank()) -1 else body.length

    /**
     * A missing key reads as the default -1, and any negative stored value also becomes null
     * through takeIf. An index of 0 is returned as 0.
     */
    @JvmStatic
    fun getSessionIdx(context: Context): Int? =
        prefs(context).getInt("session_idx", -1).takeIf { it >= 0 }

    /**
     * Returns null when no src entry exists in the file.
     */
    @JvmStatic
    fun getSource(context: Context): String? = prefs(context).getString("src", null)

    /**
     * Uses MODE_PRIVATE on the file named by TAG. This file is separate from the AnalyticsWrapper
     * preferences.
     */
    private fun prefs(context: Context) = context.getSharedPreferences(TAG, Context.MODE_PRIVATE)

    /**
     * Builds the params itself instead of using send, so the caller can set forceFlush. context is
     * not null-checked here.
     */
    @JvmStatic
    fun trackScreenEvent(context: Context, activity: Activity, action: String, forceFlush: Boolean) {
        val builder = EventParams.newBuilder()
        // screenName is the activity's simple class name, as getScreenName returns it.
        builder.putString("screenName", AnalyticsUtils.getScreenName(activity))
        builder.putString("action", action)
        AnalyticsWrapper.getAnalyticManager(context).sendEvent("screen", builder.build(), forceFlush)
    }

    /**
     * analyticId goes out under the key compositionId, as in the other composition events.
     */
    @JvmStatic
    fun compositionApplyResult(context: Context, analyticId: String?, success: Boolean, tag: String?, source: String?, position: Int, adProcessingNumber: Int) =
        send(context, "composition_apply_result", "compositionId" to analyticId, "success" to success.i, "tag" to tag, "source" to source, "position" to position, "adProcessingNumber" to adProcessingNumber)

    /**
     * template is non-null here, so its legacyId is read directly. logTemplateProcessed takes a
     * nullable template and sends a null legacyId for it.
     */
    @JvmStatic
    fun templateApplyResult(context: Context, template: TemplateModel, success: Boolean, error: String?, adProcessingNumber: Int) =
        send(context, "template_apply_result", "legacyId" to template.legacyId, "success" to success.i, "error" to error, "adProcessingNumber" to adProcessingNumber)

    @JvmStatic
    fun neuroPortraitApplyResult(context: Context, legacyId: String?, comboId: Any?, success: Boolean, fileId: String?, error: String?) =
        send(context, "neuro_portrait_apply_result", "legacyId" to legacyId, "comboId" to comboId, "success" to success.i, "fileId" to fileId, "error" to error)

    @JvmStatic
    fun neuroPortraitBeforeApply(context: Context, legacyId: String?, comboId: Any?) =
        send(context, "neuro_portrait_before_apply", "legacyId" to legacyId, "comboId" to comboId)

    /**
     * hasLoadedAd is sent as 1 or 0 through the i extension.
     */
    @JvmStatic
    fun logCompositionProcessed(context: Context, analyticId: String?, success: Boolean, tag: String?, source: String?, position: Int, hasLoadedAd: Boolean) =
        send(context, "composition_processed", "compositionId" to analyticId, "success" to success.i, "tag" to tag, "source" to source, "position" to position, "hasLoadedAd" to hasLoadedAd.i)

    @JvmStatic
    fun logNeuroPortraitProcessed(context: Context, legacyId: String?, comboId: Any?, success: Boolean, fileId: String?, singleMode: Boolean) =
        send(context, "neuro_portrait_processed", "legacyId" to legacyId, "comboId" to comboId, "success" to success.i, "fileId" to fileId, "singleMode" to singleMode.i)

    @JvmStatic
    fun logTemplateProcessed(context: Context, template: TemplateModel?, success: Boolean, singleMode: Boolean, hasLoadedAd: Boolean) =
        send(context, "template_processed", "legacyId" to template?.legacyId, "success" to success.i, "singleMode" to singleMode.i, "hasLoadedAd" to hasLoadedAd.i)

    /**
     * original, resized and result go out as their toString. uri is non-null, so the uri param
     * always holds a string.
     */
    @JvmStatic
    fun logImageSizes(context: Context, template: TemplateModel?, original: Any?, resized: Any?, result: Any?, crop: String, time: Long?, uri: Any) =
        send(context, "image_sizes", "legacyId" to template?.legacyId, "original" to original, "resized" to resized, "result" to result, "crop" to crop, "time" to time, "uri" to uri)

    /**
     * watermark is sent as 1 or 0.
     */
    @JvmStatic
    fun compositionSaveAndShare(context: Context, analyticId: String?, provider: String?, watermark: Boolean, ext: String?, source: String?, tag: String?, position: Int) =
        send(context, "composition_save_and_share", "compositionId" to analyticId, "provider" to provider, "watermark" to watermark.i, "ext" to ext, "source" to source, "tag" to tag, "position" to position)

    @JvmStatic
    fun processingSaveAndShare(context: Context, legacyId: String?, provider: String?, watermark: Boolean, ext: String?, autoDownload: Boolean, tag: String?) =
        send(context, "processing_save_and_share", "legacyId" to legacyId, "provider" to provider, "watermark" to watermark.i, "ext" to ext, "autoDownload" to autoDownload.i, "tag" to tag)

    @JvmStatic
    fun localNotificationPlanned(context: Context, delay: Int, v1: String?, v2: String?, action: String?, event: String?, index: Int) =
        send(context, "local_notification_planned", "delay" to delay, "v1" to v1, "v2" to v2, "action" to action, "event" to event, "index" to index)

    @JvmStatic
    fun logLocalNotificationSent(context: Context, shown: Boolean, v1: String?, v2: String?, action: String?, event: String?, index: Int) =
        send(context, "local_notification_sent", "shown" to shown.i, "v1" to v1, "v2" to v2, "action" to action, "event" to event, "index" to index)

    /**
     * Note the key names: uriInfo goes out as uri, and selectedFor goes out as for, with the
     * enum's name.
     */
    @JvmStatic
    fun logPhotoSelected(context: Context, legacyId: String?, source: String?, uriInfo: Any?, selectedFor: PhotoSelectedFor, count: Int, position: Int, category: Any?, tab: Any?, extra: Any?) =
        send(context, "photo_selected", "legacyId" to legacyId, "source" to source, "uri" to uriInfo, "for" to selectedFor, "count" to count, "position" to position, "category" to category, "tab" to tab, "extra" to extra)

    @JvmStatic
    fun soundToggled(context: Context, analyticId: String?, enabled: Boolean, state: String?) =
        send(context, "sound_toggled", "compositionId" to analyticId, "enabled" to enabled.i, "state" to state)

    /**
     * userId is sent under user_id, while most other keys in this object are camel case.
     */
    @JvmStatic
    fun collectionAction(context: Context, name: String?, from: String?, action: Any?, compositionId: String?, userId: String?, collectionId: String?, extra: String?) =
        send(context, "collection_action", "name" to name, "from" to from, "action" to action, "compositionId" to compositionId, "user_id" to userId, "collectionId" to collectionId, "extra" to extra)

    @JvmStatic
    fun favouriteAction(context: Context, action: String?, button: String?, from: String?, compositionId: String?, userId: String?) =
        send(context, "favourite_action", "action" to action, "button" to button, "from" to from, "compositionId" to compositionId, "user_id" to userId)

    @JvmStatic
    fun profileOpened(context: Context, other: Boolean, position: Int, from: String?, extra: String?) =
        send(context, "profile_opened", "other" to other.i, "position" to position, "from" to from, "extra" to extra)

    /**
     * subscriptionSku is sent under the shorter key subsSku, the same key trackPurchaseAction
     * uses.
     */
    @JvmStatic
    fun webBannerPurchaseClicked(context: Context, product: String?, subscriptionSku: String?, placement: String?, extra: String?) =
        send(context, "web_banner_purchase_clicked", "product" to product, "subsSku" to subscriptionSku, "placement" to placement, "extra" to extra)

    /**
     * source is an Int and is sent as its decimal text.
     */
    @JvmStatic
    fun trackPurchaseAction(context: Context, product: String?, subscriptionSku: String?, purchaseSku: String?, source: Int) =
        send(context, "purchase_action", "product" to product, "subsSku" to subscriptionSku, "purchaseSku" to purchaseSku, "source" to source)

    @JvmStatic
    fun webBannerShown(context: Context, bannerId: String?, placement: String?, extra: String?, reason: Any?) =
        send(context, "web_banner_shown", "bannerId" to bannerId, "placement" to placement, "extra" to extra, "reason" to reason)

    @JvmStatic
    fun webBannerClosed(context: Context, bannerId: String?, placement: String?) =
        send(context, "web_banner_closed", "bannerId" to bannerId, "placement" to placement)

    /**
     * processingNumber is sent under adProcessingNumber, the key that compositionApplyResult and
     * templateApplyResult also use.
     */
    @JvmStatic
    fun webInterstitialShown(context: Context, bannerId: String?, placement: String?, processingNumber: Int, extra: String?) =
        send(context, "web_interstitial_shown", "bannerId" to bannerId, "placement" to placement, "adProcessingNumber" to processingNumber, "extra" to extra)

    @JvmStatic
    fun webInterstitialClosed(context: Context, bannerId: String?, placement: String?) =
        send(context, "web_interstitial_closed", "bannerId" to bannerId, "placement" to placement)

    @JvmStatic
    fun webActionEvent(context: Context, action: String?, placement: String?, value1: String?, value2: String?, value3: String?) =
        send(context, "web_action", "action" to action, "placement" to placement, "value1" to value1, "value2" to value2, "value3" to value3)

    @JvmStatic
    fun tagClicked(context: Context, tag: String?, from: String?, tab: Any?) =
        send(context, "tag_clicked", "tag" to tag, "from" to from, "tab" to tab)

    @JvmStatic
    fun tagChipClicked(context: Context, tag: String?, selected: Boolean, from: String?, position: Int) =
        send(context, "tag_chip_clicked", "tag" to tag, "selected" to selected.i, "from" to from, "position" to position)

    /**
     * The context may be null here, in which case send drops the event. legacyId goes out as
     * tabLegacyId, and a null code stays null.
     */
    @JvmStatic
    fun logWebTabError(context: Context?, mainUrl: Boolean, code: Int?, description: String?, legacyId: String?, url: String?) =
        send(context, "web_tab_error", "mainUrl" to mainUrl.i, "code" to code, "description" to description, "tabLegacyId" to legacyId, "url" to url)

    @JvmStatic
    fun logGoogleReviewState(context: Context, state: Any) =
        send(context, "google_review_state", "state" to state)

    /**
     * templateId goes out under the key id. A null templateId is passed as null.
     */
    @JvmStatic
    fun logConstructorOpen(context: Context, from: String?, templateId: Long?) =
        send(context, "constructor_open", "from" to from, "id" to templateId)

    @JvmStatic
    fun infoDialogShown(context: Context, type: String?, extra: String?, legacyId: String?) =
        send(context, "info_dialog_shown", "type" to type, "extra" to extra, "legacyId" to legacyId)

    /**
     * from goes out as the TemplateSelectedFrom name, such as MyTemplate, or null. variants is
     * sent as 1 or 0.
     */
    @JvmStatic
    fun templateSelected(context: Context, legacyId: String?, from: TemplateSelectedFrom?, sourceId: String?, variants: Boolean) =
        send(context, "template_selected", "legacyId" to legacyId, "from" to from, "sourceId" to sourceId, "variants" to variants.i)

    @JvmStatic
    fun templateClick(context: Context, analyticId: String?, position: Int, from: String?, extra: String?) =
        send(context, "template_click", "compositionId" to analyticId, "position" to position, "from" to from, "extra" to extra)

    @JvmStatic
    fun compositionSelected(context: Context, analyticId: String?, position: Int, from: String?, extra: String?) =
        send(context, "composition_selected", "compositionId" to analyticId, "position" to position, "from" to from, "extra" to extra)

    @JvmStatic
    fun logProComboPurchase(context: Context, legacyId: String?, from: String?) =
        send(context, "pro_combo_purchase", "legacyId" to legacyId, "from" to from)

    /**
     * idList is sent as its toString, so any CharSequence works, including a StringBuilder.
     */
    @JvmStatic
    fun logContentViewed(context: Context?, from: String?, contentId: String?, idList: CharSequence?) =
        send(context, "content_viewed", "from" to from, "contentId" to contentId, "idList" to idList)

    /**
     * handled is sent as 1 or 0, and the context may be null.
     */
    @JvmStatic
    fun logBackPressed(context: Context?, handled: Boolean, screenName: String?) =
        send(context, "back_pressed", "handled" to handled.i, "screenName" to screenName)

    @JvmStatic
    fun editMaskTapped(context: Context, name: String?) = send(context, "edit_mask_tapped", "name" to name)

    /**
     * position is nullable and is passed as null when absent.
     */
    @JvmStatic
    fun adClicked(context: Context, type: String?, unitId: String?, placement: String?, position: Int?) =
        send(context, "ad_clicked", "type" to type, "unitId" to unitId, "placement" to placement, "position" to position)

    /**
     * Puts the activity's simple class name into the type param of ad_clicked, and uses the
     * activity as the context.
     */
    @JvmStatic
    fun adClickedInActivity(activity: Activity, unitId: String?, placement: String?, position: Int?) =
        adClicked(activity, AnalyticsUtils.getScreenName(activity), unitId, placement, position)

    @JvmStatic
    fun adRequested(context: Context, unitId: String?) = send(context, "ad_requested", "unitId" to unitId)

    /**
     * success is already an Int and is sent as given, not mapped through i.
     */
    @JvmStatic
    fun adLoadResult(context: Context, unitId: String?, success: Int, errorCode: String?, errorMessage: String?) =
        send(context, "ad_load_result", "unitId" to unitId, "success" to success, "errorCode" to errorCode, "errorMessage" to errorMessage)

    @JvmStatic
    fun adRequest(context: Context, method: String?, adId: String?) =
        send(context, "ad_request", "method" to method, "adId" to adId)

    /**
     * body is sent whole rather than through putSplitParam. length is sent separately, from the
     * caller's value.
     */
    @JvmStatic
    fun adResponse(context: Context, httpCode: Int, body: String?, method: String?, placement: String?, adId: String?, length: Int) =
        send(context, "ad_response", "httpCode" to httpCode, "body" to body, "method" to method, "placement" to placement, "adId" to adId, "length" to length)

    @JvmStatic
    fun adShown(context: Context, adId: String?, placement: String?, type: Any?, extra: String?) =
        send(context, "ad_shown", "adId" to adId, "placement" to placement, "type" to type, "extra" to extra)

    /**
     * All three combo ids are Ints and are sent as decimal text.
     */
    @JvmStatic
    fun dollStyleSelected(context: Context, comboId: Int, styleComboId: Int, variantComboId: Int) =
        send(context, "doll_style_selected", "comboId" to comboId, "styleComboId" to styleComboId, "variantComboId" to variantComboId)

    /**
     * analyticsId is sent under compositionId and may be any type, since send stringifies it.
     */
    @JvmStatic
    fun dollStyleTapped(context: Context, analyticsId: Any?, styleComboId: Int, variantComboId: Int, position: Int) =
        send(context, "doll_style_tapped", "compositionId" to analyticsId, "styleComboId" to styleComboId, "variantComboId" to variantComboId, "position" to position)

    /**
     * fromResult is sent as 1 or 0.
     */
    @JvmStatic
    fun logShareOpen(context: Context, id: String?, fromResult: Boolean, from: String?) =
        send(context, "share_open", "id" to id, "fromResult" to fromResult.i, "from" to from)

    /**
     * Maps true to 1 and false to 0. send then turns the result into the text 1 or 0.
     */
    private val Boolean.i get() = if (this) 1 else 0
}
