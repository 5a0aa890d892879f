package com.norvenia.photolab.services.processing

import android.content.Context
import com.norvenia.photo.opeapi.ImageProcessModel
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.models.AnalyticsInfo
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.utils.CoroutineOrThread
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import kotlinx.coroutines.runBlocking

/**
 * One template over uploaded photos, done in steps so that several run in turn on one thread:
 * each execute asks the server once (the first one starts the task), the last one downloads.
 */
class TemplateProcessingSplitTask(
    context: Context, sessionId: Double, @JvmField val template: TemplateModel,
    uploaded: Array<ImageProcessModel?>, crops: Array<CropNRotateModel>?
) {
    private val state = ProcessorState(
        context, sessionId, uploaded, null, template, null,
        AnalyticsInfo.create(template, AnalyticsEvent.ProcessingType.getProcessingType(context, template)),
        crops, null, 2, 0, false, null, null, false, -1, CoroutineOrThread(null)
    )
    var result: ProcessingResultEvent? = null
        private set
    var error: Throwable? = null
        private set

    fun isCompleted(): Boolean = result != null || error != null

    fun execute() {
        try {
            runBlocking { if (state.fetchResultUri() != null) result = state.downloadResult() }
        } catch (e: Exception) {
            error = e
        }
    }
}
