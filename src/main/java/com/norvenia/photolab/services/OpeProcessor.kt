/*
 * Runs photo-processing sessions through a foreground job and reports how each one ends over
 * EventBus. The companion's entry points turn a template, crop models and analytics data into a
 * ProcessInputData with an action code (0, 2, 8, or 1 or 3 from the follow-up path) and hand it to
 * handleStartCommand on the instance from getInstance. handleStartCommand builds an ongoing
 * notification whose tap target depends on the action, then runs InternalProcessor inside
 * runForeground, keyed by the session id held in ratio. A success posts the result event, held
 * back for action 0 so it arrives no sooner than ten seconds after the start. Variant and web
 * exceptions post their own events, and other failures log analytics, then post
 * ProcessingErrorEvent unless the run was interrupted.
 */
package com.norvenia.photolab.services

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.RectF
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import com.informe.halloween.R
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photo.opeapi.ImageProcessModel
import com.norvenia.photolab.activities.ConstructorActivity
import com.norvenia.photolab.activities.MainActivity
import com.norvenia.photolab.activities.ResultActivity
import com.norvenia.photolab.activities.portrait.PostprocessingActivityPortrait
import com.norvenia.photolab.activities.portrait.SimilarResultActivityPortrait
import com.norvenia.photolab.ads.AdPreloadManager
import com.norvenia.photolab.events.BaseEvent
import com.norvenia.photolab.events.ProcessingErrorEvent
import com.norvenia.photolab.events.ProcessingProgressEvent
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.events.ProcessingVariantEvent
import com.norvenia.photolab.events.WebProcessingEvent
import com.norvenia.photolab.exceptions.HttpException
import com.norvenia.photolab.models.AnalyticsInfo
import com.norvenia.photolab.models.CompositionModel
import com.norvenia.photolab.models.CompositionStep
import com.norvenia.photolab.models.ConstructorModel
import com.norvenia.photolab.models.CropNRotateBase
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.EditableMask
import com.norvenia.photolab.models.ImageUriPair
import com.norvenia.photolab.models.ProcessingProgressState
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.models.neuroport.NeuroPortraitStyleModel
import com.norvenia.photolab.services.opeprocessor.InternalProcessor
import com.norvenia.photolab.services.opeprocessor.ProcessInputData
import com.norvenia.photolab.services.processing.ProcessingVariantException
import com.norvenia.photolab.services.processing.ProcessorStateData
import com.norvenia.photolab.services.processing.WebProcessingException
import com.norvenia.photolab.utils.AdHelper
import com.norvenia.photolab.utils.CoroutineOrThread
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.NotificationUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.photolab.utils.singleton.SingletonHolder1
import com.norvenia.stickers.utils.UtilsCommon
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import org.greenrobot.eventbus.EventBus
import java.io.IOException
import java.io.InterruptedIOException
import java.net.UnknownHostException
import java.util.Arrays
import java.util.concurrent.TimeUnit
import kotlin.math.min

/**
 * The constructor is private, so instances come only from the companion's getInstance, which is
 * built on ::OpeProcessor; the Double type argument matches the session ids passed to
 * runForeground and stopSessionById.
 */
class OpeProcessor private constructor(context: Context) :
    FgService<Double>(context) {

    override val notificationId = 1929287728

    /**
     * Called directly by the companion's start and restore paths rather than through an Android
     * service intent; inputData.count is the action code and inputData.ratio is the session id
     * throughout.
     */
    private fun handleStartCommand(inputData: ProcessInputData) {
        Log.d(TAG, "onStartCommand: $inputData")
        // Fresh starts have no processorState; restored sessions carry one and skip the PREPARING
        // announcement below.
        val fromSavedState = inputData.processorState != null

        // Records the processing time before the action code is validated, so a request that is
        // rejected below is still recorded.
        AnalyticsDeviceInfo.saveLastProcessingTime(context)

        // Any code outside 0–5 and 8 returns silently: no notification, no progress event and no
        // job.
        val actionType = inputData.count
        if (actionType != 0
            && actionType != 1
            && actionType != 2
            && actionType != 3
            && actionType != 4
            && actionType != 5
            && actionType != 8
        ) {
            // unknown actionType
            return
        }

        Log.i(TAG, "Start processing with sessionId:${inputData.ratio}")

        // Only a new session announces PREPARING, so a restored session does not send listeners
        // back to that state.
        if (!fromSavedState) {
            EventBus.getDefault().post(ProcessingProgressEvent(inputData.ratio, ProcessingProgressState.PREPARING))
        }

        // Screen opened from the foreground notification
        val intent = when (inputData.count) {
            0 -> {
                ResultActivity.getCleanIntent(context)
            }
            1 -> {
                Intent(context, PostprocessingActivityPortrait::class.java)
            }
            2 -> {
                Intent(context, SimilarResultActivityPortrait::class.java)
            }
            3 -> {
                ConstructorActivity.getCleanIntent(context)
            }
            // Actions 4 and 5 get an Intent with no component, so the notification has no specific
            // screen to open.
            4, 5 -> {
                Intent()
            }
            8 -> {
                Intent(context, MainActivity::class.java)
            }
            else -> throw IllegalArgumentException("Invalid action type!")
        }.apply {
            // SINGLE_TOP with CLEAR_TOP reuses an existing instance of the target screen instead
            // of stacking a new one, and NEW_TASK lets the activity start from a non-activity
            // context.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // Lets the opened screen tell a notification tap apart from normal navigation.
            putExtra("from_foreground_notification", true)
        }
        // Request code 0 is the same for every session, so all sessions share one PendingIntent
        // slot and how it is updated depends on the default flags.
        val pending = PendingIntent.getActivity(context, 0, intent, Utils.getPendingIntentDefaultFlags())
        val tickerText = context.getString(R.string.processing_notification_title)
        val notification = NotificationUtils.getNotificationBuilder(context, "processing", R.string.processing_notification_channel).apply {
            setContentIntent(pending)
            setTicker(tickerText)
            setContentTitle(tickerText)
            setSmallIcon(R.drawable.ic_notification_processing)
            setWhen(System.currentTimeMillis())
            // Indeterminate progress, because no percentage is reported to the notification while
            // the job runs.
            setProgress(100, 0, true)
            setGroup("progress")
            setPriority(NotificationCompat.PRIORITY_MAX)
            setAutoCancel(true)
            setOngoing(true)
        }.build()

        // The block is suspending (sendResult delays inside it) and is keyed by the session id,
        // which is what stopSession later uses.
        runForeground(inputData.ratio, notification, "VM-OpeProcessor", true) {
            try {
                // process() may return null or a result with no event, and then nothing is posted
                // on success.
                val observable = InternalProcessor(this@OpeProcessor, inputData, CoroutineOrThread(this)).process()
                observable?.resultEvent?.let { sendResult(inputData.timestamp, it) }
            } catch (e: ProcessingVariantException) {
                EventBus.getDefault().post(ProcessingVariantEvent(inputData.ratio, e.processorState.state))
            } catch (e: WebProcessingException) {
                EventBus.getDefault().post(WebProcessingEvent(inputData.ratio, e.processorState.state))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                AnalyticsUtils.logException(e, context)
                e.printStackTrace()

                // Failure analytics go out only for action 0, and not for HTTP or unknown-host
                // errors.
                if (inputData.count == 0
                    && e !is HttpException && e !is UnknownHostException
                ) {
                    // Nested try so that an analytics failure cannot stop the error event from
                    // being posted.
                    try {
                        // Assumes the ad manager is an AdPreloadManager; any other type throws
                        // here and is only logged by the inner catch.
                        val adPreloadManager = AdHelper.getAdManager(context) as AdPreloadManager
                        val adProcessingNumber = adPreloadManager.getProcessingNumber()
                        when (val template = inputData.templateModel) {
                            is CompositionModel -> {
                                AnalyticsEvent.compositionApplyResult(context, template.analyticId, false, template.tag, template.source, template.noAdPosition, adProcessingNumber)
                            }
                            else -> AnalyticsEvent.templateApplyResult(context, template, false, null, adProcessingNumber)
                        }
                    } catch (innerError: Throwable) {
                        AnalyticsUtils.logException(innerError, context)
                        innerError.printStackTrace()
                    }
                }

                if (inputData.templateModel is NeuroPortraitStyleModel) {
                    val template = inputData.templateModel as NeuroPortraitStyleModel
                    // Expects cropModels to be non-null with at least one entry; the first photo's
                    // local id identifies the file in the event.
                    val fileId = inputData.cropModels!![0].uriPair.getLocalIdentifier(context)
                    AnalyticsEvent.neuroPortraitApplyResult(context, template.processingLegacyId, template.mComboId, false, fileId, null)
                }

                // Exact class checks, so subclasses of InterruptedIOException (such as
                // SocketTimeoutException) are not treated as interrupts. Any other error is
                // replaced by a no-connection IOException when the device is offline.
                val error = when {
                    (e.javaClass == InterruptedException::class.java || e.javaClass == InterruptedIOException::class.java) -> e
                    !UtilsCommon.isOnline(context) -> IOException(context.getString(R.string.no_connection))
                    else -> e
                }

                // An interrupt ends the block quietly with only a warning log, and no
                // ProcessingErrorEvent is posted.
                if (error.javaClass == InterruptedException::class.java || error.javaClass == InterruptedIOException::class.java) {
                    Log.w(TAG, "Service with sessionId ${inputData.ratio} was interrupted", error)
                    return@runForeground
                }

                EventBus.getDefault().post(ProcessingErrorEvent(inputData.ratio, error))
            }
        }
    }

    /**
     * Posts the result no sooner than ten seconds after the timestamp taken at start (uptime
     * clock); a timestamp of zero or less posts at once.
     */
    private suspend fun sendResult(timestamp: Long, event: BaseEvent) {
        if (timestamp > 0) {
            // Example: started at uptime 1000 and finished at 4000 gives 1000 + 10000 − 4000 =
            // 6000 ms of waiting; finishing at 12000 gives −1000, so no wait.
            val delay = timestamp + 10 * ONE_SECOND_MS - SystemClock.uptimeMillis()
            if (delay > 0) {
                delay(delay)
            }
        }
        EventBus.getDefault().post(event)
    }

    /**
     * getInstance(context) comes from SingletonHolder1 with the OpeProcessor constructor, so every
     * static entry point works on that instance.
     */
    companion object : SingletonHolder1<OpeProcessor, Context>(::OpeProcessor) {

        val TAG = KtUtils.getTag2(OpeProcessor::class)

        /**
         * True only while the instance's job exists and is active; a finished or cancelled job
         * reads as not running.
         */
        @JvmStatic
        fun isRunning(context: Context): Boolean {
            val job = getInstance(context).job
            return job != null && job.isActive
        }

        /**
         * Starts a follow-up run on a previous result: action 3 for a constructor follow-up,
         * otherwise action 1.
         */
        @JvmStatic
        fun startProcessingWithResult(
            context: Context,
            sessionId: Double,
            templateModel: TemplateModel,
            originalTemplateModel: TemplateModel?,
            processingResultEvent: ProcessingResultEvent,
            isConstructorFollowUp: Boolean,
            customCropModels: Array<CropNRotateModel>?
        ) {
            // Crop choice: explicit custom crops win. Next, an empty result URI with a
            // ConstructorModel original reuses that model's originalModels. Otherwise the previous
            // result is wrapped as a single full-frame photo with its next-step masks.
            val crops = if (customCropModels != null) customCropModels
                else if (UtilsCommon.isEmpty(processingResultEvent.resultUri) && (originalTemplateModel is ConstructorModel)) {
                    // Requires originalModels to be non-null in this case; the copy yields a typed
                    // array separate from the model's own.
                    val originalModels = originalTemplateModel.originalModels!!
                    Arrays.copyOf(originalModels, originalModels.size, Array<CropNRotateModel>::class.java)
                }
                else {
                    // Normalized full-image crop rectangle, so the whole result image is used.
                    val rect = RectF(0f, 0f, 1f, 1f)
                    val mask = EditableMask.getNextStepAltMasks(processingResultEvent)
                    arrayOf(CropNRotateModel(ImageUriPair(processingResultEvent.resultUri, processingResultEvent.resultUri, processingResultEvent.remoteUri, null), CropNRotateBase().apply { cropRect = rect }, true, true, mask))
                }
            // Uses the lowest version among the template and all composition steps; for example, a
            // template at 5 with steps at 3 and 4 gives 3.
            var templateVersion = templateModel.version
            for (step in processingResultEvent.compositionSteps) {
                templateVersion = min(templateVersion, step.version)
            }

            // Source 1 when a non-first variant was picked, 2 for the first variant; direct starts
            // elsewhere use 0.
            val analyticsSource = if (processingResultEvent.variantIndex != 0) 1
                else 2
            val processingCount = if (isConstructorFollowUp) 3
                else 1
            val compositionSteps: ArrayList<CompositionStep>? = processingResultEvent.compositionSteps

            // Analytics type follows the same split as the action code: Constructor for
            // follow-ups, otherwise derived from the template.
            val processingType = if (isConstructorFollowUp) AnalyticsEvent.ProcessingType.Constructor
                else AnalyticsEvent.ProcessingType.getPostprocessingType(templateModel)
            startProcessing(
                context, processingCount, sessionId, templateModel, originalTemplateModel, crops,
                compositionSteps, processingType, analyticsSource, templateVersion, null
            )
        }

        /**
         * Standard start: action 0 with analytics source 0 and the template's own version, so it
         * gets the before-apply analytics and the delayed result.
         */
        @JvmStatic
        fun startProcessing(context: Context, sessionId: Double, templateModel: TemplateModel, cropNRotateModel: Array<CropNRotateModel>) {
            val actionType = 0
            val analytics = AnalyticsEvent.ProcessingType.getProcessingType(context, templateModel)
            val analyticsSource = 0
            startProcessing(context, actionType, sessionId, templateModel, null, cropNRotateModel, null, analytics, analyticsSource, templateModel.version, null)
        }

        /**
         * Same as startProcessing but with action 2, whose notification opens the similar-results
         * screen; no before-apply analytics and no result delay.
         */
        @JvmStatic
        fun startProcessingAlt(context: Context, sessionId: Double, templateModel: TemplateModel, cropNRotateModel: Array<CropNRotateModel>) {
            val actionType = 2
            val analytics = AnalyticsEvent.ProcessingType.getProcessingType(context, templateModel)
            val analyticsSource = 0
            startProcessing(context, actionType, sessionId, templateModel, null, cropNRotateModel, null, analytics, analyticsSource, templateModel.version, null)
        }

        /** Stickers for messengers (action 8): the session's photos, each with the sticker template. */
        @JvmStatic
        fun startProcessingStickers(context: Context, sessionId: Double, stickerTemplate: TemplateModel, cropNRotateModel: Array<CropNRotateModel>) {
            val analytics = AnalyticsEvent.ProcessingType.getProcessingType(context, stickerTemplate)
            // The sticker template is passed as both the main and second template, with source 0
            // and the template's own version.
            startProcessing(context, 8, sessionId, stickerTemplate, stickerTemplate, cropNRotateModel, null, analytics, 0, stickerTemplate.version, null)
        }

        /**
         * Common builder for every fresh start; only action 0 gets a timestamp and before-apply
         * analytics.
         */
        private fun startProcessing(
            context: Context,
            actionType: Int,
            sessionId: Double,
            templateModel: TemplateModel,
            secondTemplateModel: TemplateModel?,
            cropModels: Array<CropNRotateModel>,
            compositionSteps: ArrayList<CompositionStep>?,
            processingType: AnalyticsEvent.ProcessingType,
            analyticsSource: Int,
            templateVersion: Int,
            extras: Bundle?
        ) {
            // −1 marks no start time, so sendResult posts without delay for every action except 0.
            var timestamp: Long = -1
            if (actionType == 0) {
                timestamp = SystemClock.uptimeMillis()
                // Same cast assumption as the failure path, but here nothing catches it, so a
                // different ad manager type stops the start.
                val adProcessingNumber = (AdHelper.getAdManager(context) as AdPreloadManager).getProcessingNumber()
                // Compositions report their id and position, neuro-portrait styles have their own
                // event, and every other template reports its legacy id; all but the
                // neuro-portrait event carry the ad processing number.
                when (templateModel) {
                    is CompositionModel -> {
                        val analyticManager = AnalyticsWrapper.getAnalyticManager(context)
                        val builder = EventParams.newBuilder()
                        builder.putString("compositionId", AnalyticsEvent.normalizeName(templateModel.analyticId))
                        builder.putString("position", Integer.toString(templateModel.noAdPosition))
                        builder.putInteger("adProcessingNumber", adProcessingNumber)
                        analyticManager.sendEvent("composition_before_apply", builder.build(), false)
                    }
                    is NeuroPortraitStyleModel -> AnalyticsEvent.neuroPortraitBeforeApply(context, templateModel.processingLegacyId, templateModel.mComboId)
                    else -> {
                        val analyticManager = AnalyticsWrapper.getAnalyticManager(context)
                        val builder = EventParams.newBuilder()
                        builder.putString("legacyId", AnalyticsEvent.normalizeName(templateModel.processingLegacyId))
                        builder.putInteger("adProcessingNumber", adProcessingNumber)
                        analyticManager.sendEvent("template_before_apply", builder.build(), false)
                    }
                }
            }

            // AnalyticsInfo is built from the template, the processing type and the number of
            // crops, so it reflects how many photos go in.
            val inputData = ProcessInputData(sessionId, actionType, timestamp, templateModel, secondTemplateModel, cropModels, AnalyticsInfo.create(templateModel, processingType, cropModels.size), analyticsSource, templateVersion, extras, compositionSteps)
            getInstance(context).handleStartCommand(inputData)
        }

        /** Before a new session's result screen opens (and starts it): a session still running is stopped. */
        @JvmStatic
        fun prepare(context: Context, sessionId: Double, templateModel: TemplateModel, cropNRotateModel: Array<CropNRotateModel>) {
            // Only cancels the current job, if any; the session id, template and crops are not
            // used.
            getInstance(context).job?.cancel()
        }

        /** The uploaded photos of similar-results sessions (action 2), which their screen applies its effects to. */
        @JvmField
        val similarUploads = java.util.concurrent.ConcurrentHashMap<Double, Array<ImageProcessModel?>>()

        /**
         * Does not start a job: it stores the uploads for the session, replacing any earlier entry
         * for that id, and announces PROCESSING so the screen can continue; context and cropModels
         * are not used.
         */
        @JvmStatic
        fun processSimilar(context: Context, sessionId: Double, cropModels: Array<CropNRotateModel>?, uploaded: Array<ImageProcessModel?>) {
            similarUploads[sessionId] = uploaded
            EventBus.getDefault().post(ProcessingProgressEvent(sessionId, ProcessingProgressState.PROCESSING))
        }

        /**
         * Rebuilds the input from saved processor state and runs it through the same start path as
         * a fresh session.
         */
        @JvmStatic
        fun restore(context: Context, processorStateData: ProcessorStateData) {
            val inputData = ProcessInputData(processorStateData)
            getInstance(context).handleStartCommand(inputData)
        }

        /**
         * Stopping is by session id and is delegated to stopSessionById on the shared instance.
         */
        @JvmStatic
        fun stopSession(context: Context, sessionId: Double) {
            Log.d(TAG, "stopWithSessionId=$sessionId")
            getInstance(context).stopSessionById(sessionId)
        }

        private val SESSION_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(5)
        /**
         * 1000 ms; sendResult multiplies it by ten for the minimum result delay.
         */
        private val ONE_SECOND_MS = TimeUnit.SECONDS.toMillis(1)
    }
}
