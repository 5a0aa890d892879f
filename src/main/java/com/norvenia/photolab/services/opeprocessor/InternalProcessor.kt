/*
 * Runs one image-processing session. process() either resumes from a saved processor state or
 * uploads the crop models, then branches on count: it hands off to a special handler, to
 * processSimilar, or to applyTemplate. applyTemplate polls for the result uri through
 * waitResultUri and downloads the result. For neuro portrait styles that have a combo, it runs a
 * second pass on that result, then schedules notifications and logs analytics. The shared
 * coroutineOrThread is checked between steps and ends the session early when it is interrupted.
 * The finally block in process logs image sizes for counts 0, 1 and 3, even when an exception
 * escapes.
 */
package com.norvenia.photolab.services.opeprocessor

import android.content.Context
import android.graphics.RectF
import android.util.Log
import com.norvenia.photo.opeapi.ImageProcessModel
import com.norvenia.photo.opeapi.exceptions.ImageUrlNotFound
import com.norvenia.photolab.ads.AdPreloadManager
import com.norvenia.photolab.db.DbHelper
import com.norvenia.photolab.events.ProcessingProgressEvent
import com.norvenia.photolab.exceptions.NoPhotoUploadedException
import com.norvenia.photolab.models.AnalyticsInfo
import com.norvenia.photolab.models.CompositionModel
import com.norvenia.photolab.models.ConstructorModel
import com.norvenia.photolab.models.CropNRotateBase
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.ImageUriPair
import com.norvenia.photolab.models.ProcessingProgressState
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.models.neuroport.NeuroPortraitStyleModel
import com.norvenia.photolab.notifications.LocalNotificationHelper
import com.norvenia.photolab.notifications.ProcessingResultData
import com.norvenia.photolab.services.OpeProcessor
import com.norvenia.photolab.services.RemoteRecentCheckerService
import com.norvenia.photolab.services.processing.ImageProcessModelProvider
import com.norvenia.photolab.services.processing.ProcessorState
import com.norvenia.photolab.utils.AdHelper
import com.norvenia.photolab.utils.CoroutineOrThread
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.photolab.wastickers.SNDProcessorUtils
import com.norvenia.stickers.utils.UtilsCommon
import kotlinx.coroutines.delay
import org.greenrobot.eventbus.EventBus

/**
 * Holds the owning OpeProcessor, the session's input and the CoroutineOrThread handle, which is
 * passed into every ProcessorState built here and checked for interruption.
 */
internal class InternalProcessor(
    val opeProcessor: OpeProcessor,
    val inputData: ProcessInputData,
    val coroutineOrThread: CoroutineOrThread
) {
    /**
     * Taken from opeProcessor and used for every database, settings, notification and analytics
     * call below.
     */
    private val context: Context = opeProcessor.context

    /**
     * If the state already carries a resultUri, polling is skipped and the download starts at
     * once.
     */
    suspend fun applyTemplate(state: ProcessorState): ProcessOutput {
        val data = state.data

        if (UtilsCommon.isEmpty(state.data.resultUri)) {
            try {
                // On ImageUrlNotFound, each remote uri is reported to RemoteRecentCheckerService
                // and then the same exception is rethrown. Errors from reporting are logged and
                // swallowed so they cannot replace notFound.
                waitResultUri(state)
            } catch (notFound: ImageUrlNotFound) {
                try {
                    val analyticsInfo = AnalyticsInfo.create(data.templateModel, data.analyticsInfo.processingType)
                    data.remoteUris.forEach {
                        RemoteRecentCheckerService.onRemoteUriNotFound(context, it.original.uri, analyticsInfo)
                    }
                } catch (th: Throwable) {
                    AnalyticsUtils.logException(th, context)
                    th.printStackTrace()
                }

                throw notFound
            }

            // Interruption is checked after polling. Here the method returns an output with timing
            // but a null image and event, whereas process returns null.
            if (coroutineOrThread.isInterrupted()) {
                Log.i(
                    OpeProcessor.TAG,
                    "Worker thread with sessionId " + data.sessionId + " is interrupted."
                )

                return ProcessOutput(state.processingTime(), null, null)
            }
        }

        // result image must be downloaded
        val eventBus = EventBus.getDefault()
        // Progress is posted as DOWNLOADING before downloadResult, which supplies the event that
        // may later be replaced by the combined one.
        eventBus.post(ProcessingProgressEvent(data.sessionId, ProcessingProgressState.DOWNLOADING))
        var event = state.downloadResult()
        //preview before full process neuro Styles
        val styleModel = data.templateModel
        // Only NeuroPortraitStyleModel templates look up a style. A second pass runs only when
        // that style has a non-null mCombo.
        val style = if (styleModel is NeuroPortraitStyleModel) Settings.getNeuroPortraitStyle(
            context,
            styleModel.id.toInt()
        ) else null
        val combo = style?.mCombo
        if (combo != null) {
            val db = DbHelper.getInstance(context)
            db.saveComposition(combo, true)

            val sourceComposition =
                CompositionModel(context, combo, "neuro_portraits")

            // The first result's remote uri is used as both the original and the resized source
            // for the combo pass, reusing the altMasks of the first task uri, so taskUris must not
            // be empty.
            val fullAction = CropNRotateModel(
                ImageUriPair(event.remoteUri, null, event.remoteUri, null),
                CropNRotateBase(),
                true,
                true,
                data.taskUris[0].altMasks,
            )
            // The crop rectangle covers the whole normalized unit square, so the entire first
            // result is fed to the combo without cropping.
            fullAction.cropNRotate.cropRect = RectF(0f, 0f, 1f, 1f)

            // The preview state swaps the template for sourceComposition but keeps the session id,
            // count, page index, face-detect flag and timestamp from the first pass.
            val previewState = ProcessorState(
                context,
                data.sessionId,
                arrayOf(fullAction.toImageProcessModel()),
                null,
                sourceComposition,
                data.secondTemplateModel,
                data.analyticsInfo,
                arrayOf(fullAction),
                null,
                data.count,
                data.pageIndex,
                data.faceDetect,
                null,
                null,
                false,
                data.timestamp,
                coroutineOrThread
            )
            // This polling is outside the ImageUrlNotFound handler, so a missing uri here
            // propagates without reporting the remote uris.
            waitResultUri(previewState)

            // The first pass's images are inserted at index 0 ahead of the combo's own images. For
            // example, one first-pass image plus one combo image gives [first, combo]. The first
            // event is also stored in extras, but only when extras is non-null.
            val resultCombo = previewState.downloadResult().apply {
                images.addAll(0, event.images)
                val extras = extras
                if (extras != null) {
                    extras.putParcelable("neuro_clean_style_result", event)
                }
            }
            event = resultCombo
        }

        // Only for count 0: the notification data is stored on the helper singleton, then
        // scheduled only if analytics is enabled. The !! reads back the value just assigned.
        if (data.count == 0) {
            val lsNotificationHelper =
                LocalNotificationHelper.getInstance(context)
            lsNotificationHelper.processingResultData = ProcessingResultData(
                event,
                data.templateModel,
                data.taskUris
            )

            if (AnalyticsWrapper.getInstance(lsNotificationHelper.context).isEnabled()) {
                lsNotificationHelper.scheduleNotifications("processing", lsNotificationHelper.processingResultData!!)
            }
        }

        // Composition and fallback templates are logged only when count is 0, while neuro portrait
        // styles are logged for any count. Any throwable, including a failed cast to
        // AdPreloadManager, is logged and swallowed so analytics cannot fail the session.
        try {
            when (val template = data.templateModel) {
                is CompositionModel -> if (data.count == 0)
                    AnalyticsEvent.logCompositionProcessed(
                        context,
                        template.analyticId,
                        true,
                        template.tag,
                        template.source,
                        template.noAdPosition,
                        (AdHelper.getAdManager(context) as AdPreloadManager).hasLoadedAd()
                    )
                is NeuroPortraitStyleModel ->
                    AnalyticsEvent.logNeuroPortraitProcessed(
                        context,
                        template.processingLegacyId,
                        template.mComboId,
                        true,
                        data.taskUris[0].uriPair.getLocalIdentifier(context),
                        data.singleMode
                    )

                else -> if (data.count == 0)
                    AnalyticsEvent.logTemplateProcessed(
                        context,
                        data.templateModel,
                        true,
                        data.singleMode,
                        (AdHelper.getAdManager(context) as AdPreloadManager).hasLoadedAd()
                    )
            }
        } catch (th: Throwable) {
            AnalyticsUtils.logException(th, context)
            th.printStackTrace()
        }

        // The image comes from data.resultImage, while the event carries the downloaded (possibly
        // combined) images.
        return ProcessOutput(state.processingTime(), data.resultImage, event)
    }

    /**
     * Returns null when interrupted, for counts 4, 5 and 8, and for count 2, where output is never
     * assigned.
     */
    suspend fun process(): ProcessOutput? {
        // Declared outside the try so the finally block can read whatever was set before a
        // failure.
        var outputPair: Array<ImageProcessModel?>? = null
        var output: ProcessOutput? = null
        try {
            if (coroutineOrThread.isInterrupted()) {
                Log.i(
                    OpeProcessor.TAG,
                    "Worker thread with sessionId " + inputData.sessionId + " is interrupted."
                )
                return null
            }

            // The resume path copies the saved state and skips the upload. In the finally block
            // outputPair is then null, so the size fields derived from it are logged as null.
            if (inputData.processorState != null) {
                val state =
                    ProcessorState(inputData.processorState!!, context, null, null, coroutineOrThread)
                output = applyTemplate(state)
                return output
            }

            val imageProcessModelProvider = ImageProcessModelProvider(context, coroutineOrThread)
            // On this path cropModels and analyticsInfo must be non-null, otherwise the !!
            // operators throw.
            outputPair = imageProcessModelProvider.upload(
                inputData.sessionId,
                inputData.templateModel,
                inputData.cropModels!!,
                inputData.analyticsInfo!!,
                inputData.count
            )

            // Runs before the interruption check below, so it happens even if the session is then
            // abandoned.
            UtilsCommon.onImagesUploaded(context, inputData.extras, null)

            if (coroutineOrThread.isInterrupted()) {
                Log.i(
                    OpeProcessor.TAG,
                    "Worker thread with sessionId " + inputData.sessionId + " is interrupted."
                )
                return null
            }

            // An empty upload result becomes NoPhotoUploadedException, and the finally block still
            // logs sizes.
            if (UtilsCommon.isEmpty(outputPair)) {
                throw NoPhotoUploadedException()
            }
            Log.v(OpeProcessor.TAG, "Great! all images are on servers, let's process")
            // Aspects are prepared only when the template declares at least one.
            if (inputData.templateModel.aspects.size > 0) {
                ImageProcessModel.prepareAspects(
                    context,
                    outputPair,
                    inputData.templateModel,
                    inputData.analyticsInfo
                )
            }

            when (inputData.count) {
                4 -> {
                    inputData.sessionId
                    inputData.secondTemplateModel
                    inputData.cropModels
                    inputData.count
                    inputData.pageIndex
                    inputData.timestamp
                    return null
                }
                5 -> {
                    inputData.sessionId
                    inputData.secondTemplateModel
                    inputData.cropModels
                    inputData.count
                    inputData.pageIndex
                    inputData.timestamp
                    inputData.extras
                    return null
                }
                // Count 8 passes the uploaded models to SNDProcessorUtils.process and returns null
                // without calling applyTemplate.
                8 -> {
                    SNDProcessorUtils.process(
                        opeProcessor,
                        coroutineOrThread,
                        inputData.sessionId,
                        outputPair,
                        inputData.secondTemplateModel,
                        inputData.cropModels,
                        inputData.count,
                        inputData.pageIndex,
                        inputData.extras
                    )
                    return null
                }
            }

            // Count 2 goes to processSimilar and leaves output null. Every other remaining count
            // builds a fresh ProcessorState from the upload.
            if (inputData.count != 2) {
                // Face detection is used only when mode is above 3 and the setting is on. For
                // example, mode 4 with the setting on gives true, while mode 3 gives false.
                val isFacedetect = inputData.mode > 3
                        && Settings.isPostprocessingFacedetectOriginalPhoto(context)

                val state = ProcessorState(
                    context,
                    inputData.sessionId,
                    outputPair,
                    null,
                    inputData.templateModel,
                    inputData.secondTemplateModel,
                    inputData.analyticsInfo,
                    inputData.cropModels,
                    inputData.compositionSteps,
                    inputData.count,
                    inputData.pageIndex,
                    isFacedetect,
                    null,
                    null,
                    false,
                    inputData.timestamp,
                    coroutineOrThread
                )

                output = applyTemplate(state)
            } else OpeProcessor.processSimilar(context, inputData.sessionId, inputData.cropModels, outputPair)
        } finally {
            // Runs after success or failure, before the return or rethrow. For count 0 it logs the
            // first crop rect as "left,top,right,bottom", or "-1" when there is none. Other counts
            // log "construct" or "postprocessing" depending on the type of secondTemplateModel.
            // Logging failures are caught here, so they do not replace an exception from the try
            // block.
            when (inputData.count) {
                0, 1, 3 -> {
                    try {
                        val model: ImageProcessModel? = outputPair?.let { it.firstOrNull() }
                        AnalyticsEvent.logImageSizes(
                            context,
                            inputData.templateModel,
                            model?.original?.size,
                            model?.resized?.let {
                                // When resized has no size and equals original, the original's
                                // size is logged instead.
                                if (it.size == null && model.original == it) model.original.size else it.size
                            },
                            output?.image?.size,
                            if (inputData.count == 0) {
                                val rect = if (UtilsCommon.isEmpty(inputData.cropModels)) null else
                                    inputData.cropModels!!.first().cropNRotate.cropRect
                                rect?.let {
                                    "${it.left},${it.top},${it.right},${it.bottom}"
                                } ?: "-1"
                            } else (if (inputData.secondTemplateModel is ConstructorModel) "construct" else "postprocessing"),
                            output?.time,
                            output?.image?.uri!!,
                        )
                    } catch (th: Throwable) {
                        AnalyticsUtils.logException(th, context)
                        th.printStackTrace()
                    }
                }
            }
        }

        return output
    }

    /**
     * Loops until fetchResultUri returns non-null, with no attempt limit. Each miss adds 400 ms to
     * waitTime and suspends for 400 ms, so three misses raise waitTime by 1200. Interruption is
     * checked before and after each fetch, so a result that arrives after an interruption is
     * discarded by the throw.
     */
    private suspend fun waitResultUri(
        state: ProcessorState
    ) {
        // polls the server until the result uri is ready
        while (true) {
            coroutineOrThread.throwIfInterrupted()

            val resultUri = state.fetchResultUri()

            coroutineOrThread.throwIfInterrupted()

            if (resultUri == null) {
                state.waitTime += 400L
                delay(400L)
                continue
            } else break
        }
    }
}
