/*
 * Schedules and shows a local reminder notification as WorkManager work. buildInputData packs the
 * notification id, event type, sequence position and content type into Data. When a processing
 * result is given, it also packs a deflated, parceled ResultActivity intent, the result uri and
 * signature, and the source photo's uri, rotation, flip and crop. doWork reads the same keys back
 * and looks up the notification settings by content type. It then loads a preview bitmap and posts
 * a notification that opens either the result screen or a deep link, then records analytics and
 * the send time. The key names and value types written in buildInputData must match the getters in
 * doWork, since a missing or mistyped key reads back as the default.
 */
package com.norvenia.photolab.notifications

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Parcel
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.informe.halloween.R
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.activities.ResultActivity
import com.norvenia.photolab.activities.deeplink.DeepLinksActivity
import com.norvenia.photolab.broadcasts.NotificationDeleteReceiver
import com.norvenia.photolab.models.config.LocalizedString
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.services.CloudMessagesHandler
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.NotificationUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.stickers.utils.UtilsCommon
import java.io.ByteArrayOutputStream
import java.util.zip.DeflaterOutputStream
import java.util.zip.InflaterInputStream

class LocalNotificationWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    companion object {

        @JvmField
        val TAG = KtUtils.getTag2(LocalNotificationWorker::class)

        /**
         * Precondition: when processingResultData is given, its models array must not be empty,
         * because first() below throws on an empty array.
         */
        fun buildInputData(
            context: Context,
            notificationId: Int,
            contentType: Int,
            eventType: String,
            sequencePosition: Int,
            processingResultData: ProcessingResultData?
        ): Data {

            // doWork reads these values with getInt, getString and getBoolean, so each stored
            // value must have the matching type or doWork sees the default.
            val payload = hashMapOf<String, Any?>()

            payload["NOTIFICATION_ID"] = notificationId
            payload["event_type"] = eventType
            payload["sequence_position"] = sequencePosition
            payload["content_id"] = contentType

            // Only a non-null result adds the processing keys, and doWork picks the result-screen
            // branch just by whether processing_result_uri is present.
            processingResultData?.let {
                val intent = ResultActivity.buildIntent(
                    context,
                    it.result.sessionId,
                    it.templateModel,
                    it.models,
                    null,
                    false,
                    it.result
                )

                // CLEAR_TOP with SINGLE_TOP reuses a ResultActivity already on top instead of
                // stacking a new one, and NEW_TASK lets it start from outside an activity.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK
                // Set before the intent is parceled below, so the stored bytes carry this extra
                // too.
                intent.putExtra("from_foreground_notification", true)

                // notificationId is the request code, so each notification id gets its own
                // PendingIntent slot.
                PendingIntent.getActivity(
                    context,
                    notificationId,
                    intent,
                    Utils.getPendingIntentUpdateCurrentFlags()
                )
                // The intent itself goes with the work too, as that pending intent does not outlive
                // the process or a reboot. It is deflated to stay well inside the Data size limit.
                payload["processing_intent"] = Parcel.obtain().run {
                    // Writes the whole intent, extras included, into a pooled Parcel whose raw
                    // bytes marshall() returns.
                    intent.writeToParcel(this, 0)
                    // The use block closes the DeflaterOutputStream, which finishes the compressed
                    // stream before toByteArray is read on the next lines.
                    val deflated = ByteArrayOutputStream().apply { DeflaterOutputStream(this).use { it.write(marshall()) } }
                    recycle()
                    // NO_WRAP keeps the string on one line and must match the Base64.decode flag
                    // in doWork.
                    Base64.encodeToString(deflated.toByteArray(), Base64.NO_WRAP)
                }

                payload["processing_result_uri"] = it.result.resultUri.toString()
                payload["processing_result_signature"] = it.result.signature
                payload["processing_with_start_camera"] = Settings.isCameraPhotoChooser(context, it.templateModel)

                val srcModel = it.models.first()
                // Prefers the cached copy of the source photo and falls back to the original
                // source uri when there is no cache.
                val srcModelUri = srcModel.uriPair.cache ?: srcModel.uriPair.source.uri
                payload["processing_orig_uri"] = srcModelUri.toString()
                payload["processing_orig_rotate"] = srcModel.cropNRotate.rotateDegrees
                payload["processing_orig_flip"] = srcModel.cropNRotate.flip
                // The crop rect travels as a string and is handed back unchanged to
                // LocalNotificationPreview.loadPreviewBitmap.
                payload["processing_orig_crop"] =
                    UtilsCommon.rectToString(srcModel.cropNRotate.cropRect)
            }

            val data = Data(payload)
            // Serializes the Data once here, so a payload over WorkManager's size limit fails in
            // the caller rather than later.
            Data.toByteArrayInternal(data)
            return data
        }

        /**
         * Glide request that decodes the url into a Bitmap scaled to fit 512 by 512 pixels. The
         * caller decides how to run it, and doWork blocks on it.
         */
        fun loadImageRequest(
            context: Context,
            url: String
        ): RequestBuilder<Bitmap> =
            Glide.with(context)
                .asBitmap()
                .load(Uri.parse(url))
                .override(512, 512)
    }

    /**
     * Runs on WorkManager's background thread, which is why the blocking Glide get() below is
     * allowed.
     */
    override fun doWork(): Result {

        try {
            // A missing key yields -1. An id of -1 is still used as the notification id.
            val notificationId = inputData.getInt("NOTIFICATION_ID", -1)
            val contentType = inputData.getInt("content_id", -1)
            val eventType = inputData.getString("event_type")
            val sequencePosition = inputData.getInt("sequence_position", -1)
            val processingResultUri = inputData.getString("processing_result_uri")
            val processingResultSignature = inputData.getString("processing_result_signature")
            val startCamera = inputData.getBoolean("processing_with_start_camera",
                false
            )
            val origUri = inputData.getString("processing_orig_uri")
            val origRotate = inputData.getInt("processing_orig_rotate", 0)
            val origFlip = inputData.getInt("processing_orig_flip", 0)
            val origCrop = inputData.getString("processing_orig_crop")
            // Inflates back to the raw Parcel bytes. The result is null when the work was built
            // without a processing result.
            val processingIntent = inputData.getString("processing_intent")
                ?.let { InflaterInputStream(Base64.decode(it, Base64.NO_WRAP).inputStream()).use { input -> input.readBytes() } }

            // An unknown content type ends the work with no notification, no analytics and no
            // saved send time.
            val settingsNotification = Settings.getNotification(applicationContext, contentType)
                ?: return Result.success()

            val title =
                LocalizedString.getLocalized(applicationContext, settingsNotification.title)
            val text = LocalizedString.getLocalized(applicationContext, settingsNotification.body)

            val imageUrl = settingsNotification.image
            val feedType = settingsNotification.feedType
            val action = settingsNotification.action
            val recommendType = settingsNotification.p?.v1
            val recommendTemplateId = settingsNotification.p?.v2

            var img: Bitmap? = null
            // A plain reminder, with no processing result, shows an image only when the settings
            // give an image url. The feed preview is tried first, and the url is used only when no
            // feed preview is found.
            if (processingResultUri == null) {
                if (!TextUtils.isEmpty(imageUrl)) {
                    img = LocalNotificationPreview.loadFeedPreview(applicationContext, feedType)
                    if (img == null) {
                        try {
                            // imageUrl is non-null here, because TextUtils.isEmpty treats null as
                            // empty.
                            val requestBuilder = loadImageRequest(applicationContext, imageUrl!!)
                            // Blocks until Glide has decoded the image. Any failure is logged and
                            // img stays null, so the notification is posted without a picture.
                            img = requestBuilder
                                .submit(512, 512)
                                .get()
                        } catch (throwable: Throwable) {
                            Log.w(LocalNotificationPreview.TAG, "Load $imageUrl failed", throwable)
                        }
                    }
                    // Report whether the preview image could be loaded
                    val downloaded = img != null
                    val analyticManager = AnalyticsWrapper.getAnalyticManager(applicationContext)
                    val params = EventParams.newBuilder()
                    params.putBoolean("downloaded", downloaded)
                    params.putString("v1", recommendType)
                    params.putString("v2", recommendTemplateId)
                    params.putString("action", action)
                    // This event is sent only on the plain-reminder path, and only when an image
                    // url is set.
                    analyticManager.sendEvent("pushloc_download_done", params.build(), false)
                }
            } else {
                try {
                    // Builds the preview from the result uri and signature plus the source photo's
                    // rotation, flip and crop. A failure leaves img null.
                    img = LocalNotificationPreview.loadPreviewBitmap(
                        applicationContext,
                        processingResultUri,
                        processingResultSignature,
                        origUri,
                        origRotate,
                        origFlip,
                        origCrop
                    )
                } catch (throwable: Throwable) {
                    Log.w(
                        LocalNotificationPreview.TAG,
                        "Load processing result $processingResultUri failed",
                        throwable
                    )
                }
            }

            // Passed to the deep link intent, so the link can act differently before onboarding is
            // done.
            val onboardingInProgress = !AnalyticsWrapper.getInstance(applicationContext).isOnboardingCompleted()

            if (processingResultUri != null) {

                // notificationId doubles as the request code, so each notification keeps its own
                // PendingIntent. When the one made with the input is gone, the intent kept in the
                // input makes it again.
                val pendingIntent = PendingIntent.getActivity(
                    applicationContext, notificationId,
                    (processingIntent?.let { bytes ->
                        Parcel.obtain().run {
                            // unmarshall leaves the read position at the end, so
                            // setDataPosition(0) is needed before createFromParcel can read the
                            // intent.
                            unmarshall(bytes, 0, bytes.size)
                            setDataPosition(0)
                            Intent.CREATOR.createFromParcel(this).also { recycle() }
                        }
                    } ?: ResultActivity.getCleanIntent(applicationContext))
                        .apply {
                            // Lets the extras of the rebuilt intent be unparceled with the app's
                            // own classes.
                            setExtrasClassLoader(applicationContext.classLoader)
                            // The flags and extra are set again so that the fallback intent gets
                            // them as well.
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                    Intent.FLAG_ACTIVITY_NEW_TASK

                            putExtra("from_foreground_notification", true)
                        },
                    Utils.getPendingIntentDefaultFlags()
                )

                val builder = NotificationUtils.getNotificationBuilder(
                    applicationContext,
                    "reminders",
                    R.string.extra_push_notification_channel
                )
                CloudMessagesHandler.showPendingIntentNotification(
                    applicationContext,
                    builder,
                    notificationId,
                    title!!,
                    text!!,
                    img,
                    pendingIntent!!,
                    NotificationDeleteReceiver.createPendingIntent(
                        applicationContext,
                        notificationId,
                        recommendType,
                        recommendTemplateId,
                        action
                    )
                )

            } else {
                val builder = NotificationUtils.getNotificationBuilder(
                    applicationContext,
                    "reminders",
                    R.string.extra_push_notification_channel
                )
                // The deep link is built from the settings' action and recommendation values, not
                // from a processing result.
                val intent = DeepLinksActivity.buildDeepLinkIntent(
                    applicationContext,
                    action,
                    recommendType,
                    recommendTemplateId,
                    onboardingInProgress,
                    true
                )

                CloudMessagesHandler.showIntentNotification(
                    applicationContext,
                    builder,
                    notificationId,
                    title!!,
                    text!!,
                    img,
                    intent,
                    NotificationDeleteReceiver.createPendingIntent(
                        applicationContext,
                        notificationId,
                        recommendType,
                        recommendTemplateId,
                        action
                    )
                )
            }

            Log.i(TAG, "sendNotification id=$contentType")

            AnalyticsEvent.logLocalNotificationSent(
                applicationContext,
                true,
                recommendType,
                recommendTemplateId,
                action,
                eventType,
                sequencePosition
            )
            // Written only after a notification was posted and logged, because any earlier throw
            // jumps to the catch and skips it.
            applicationContext.getSharedPreferences(
                AnalyticsDeviceInfo.prefsName, Context.MODE_PRIVATE)
                .edit()
                .putLong("last_reminders_notification_time", System.currentTimeMillis())
                .apply()

        } catch (e: Throwable) {
            // Any failure is only logged and the work still reports success, so WorkManager never
            // retries it.
            e.printStackTrace()
            AnalyticsUtils.logException(e, null)
        }

        return Result.success()
    }

}
