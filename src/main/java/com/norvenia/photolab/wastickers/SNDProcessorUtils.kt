/*
 * Turns uploaded photos into messenger stickers. For each non-null model it builds a processing
 * state with the sticker template, polls until the server has a result, then downloads it. The
 * results are merged into one event whose image list holds every sticker's remote uri. The event
 * is posted sticky, so a screen that subscribes later still receives it.
 */
package com.norvenia.photolab.wastickers

import android.os.Bundle
import com.norvenia.photo.opeapi.ImageProcessModel
import com.norvenia.photolab.models.AnalyticsInfo
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.services.OpeProcessor
import com.norvenia.photolab.services.processing.ProcessorState
import com.norvenia.photolab.utils.CoroutineOrThread
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import kotlinx.coroutines.delay
import org.greenrobot.eventbus.EventBus

/** Stickers for messengers (processing action 8): each uploaded photo gets the sticker template on the server. */
object SNDProcessorUtils {
    /** Posts (sticky) the session's result whose images are the stickers on the server (fetched when sent), for SNDStickersResultFragment. */
    @JvmStatic
    suspend fun process(
        opeProcessor: OpeProcessor, coroutineOrThread: CoroutineOrThread, sessionId: Double, models: Array<ImageProcessModel?>,
        template: TemplateModel?, crops: Array<CropNRotateModel>?, count: Int, pageIndex: Int, extras: Bundle?
    ) {
        // A null template throws here, so callers must pass one.
        val sticker = template!!
        val info = AnalyticsInfo.create(sticker, AnalyticsEvent.ProcessingType.getProcessingType(opeProcessor.context, sticker))
        // mapIndexed counts only non-null models, so crops[i] pairs with the i-th non-null model,
        // not with that model's slot in models.
        val files = models.filterNotNull().mapIndexed { i, model ->
            val state = ProcessorState(
                opeProcessor.context, sessionId, arrayOf(model), null, sticker, null, info, crops?.let { arrayOf(it[i]) },
                null, count, pageIndex, false, null, extras, false, -1, coroutineOrThread
            )
            // Checks for cancellation before each 400 ms wait, so a cancelled session stops
            // polling.
            while (state.fetchResultUri() == null) {
                coroutineOrThread.throwIfInterrupted()
                delay(400L)
            }
            state.downloadResult()
        }
        // first() throws when every model is null. Otherwise the first result carries the merged
        // list: three photos give one event with three images.
        val result = files.first()
        result.images.clear()
        files.forEach { result.images.add(it.remoteUri) }
        EventBus.getDefault().postSticky(result)
    }
}
