package com.norvenia.photolab.doll

import android.content.Context
import android.graphics.RectF
import com.norvenia.photolab.client.RestClient
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.exceptions.HttpException
import com.norvenia.photolab.models.AnalyticsInfo
import com.norvenia.photolab.models.CompositionModel
import com.norvenia.photolab.models.CropNRotateBase
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.ImageUriPair
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.services.processing.ImageProcessModelProvider
import com.norvenia.photolab.services.processing.ProcessorState
import com.norvenia.photolab.utils.CoroutineOrThread
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import kotlinx.coroutines.runBlocking

/**
 * Processing of the user's photo for the doll screen. A combo (the id of a posted doc) is applied
 * on the processing server; results are cached by the chain of combo ids applied in turn (a
 * variant's combo, then a layout's combo over the variant's result).
 */
object DollProcessor {

    /** The style's variants whose result for the photo is at hand. */
    @JvmStatic
    fun getResources(style: Settings.Doll.Style, cache: Map<List<Int>, ProcessingResultEvent>): List<DollStyleResources> =
        style.variants.filter { cache.containsKey(listOf(it.resultComboId)) }.map { DollStyleResources(style, it) }

    /** The style's variants whose result is still to be processed. */
    @JvmStatic
    fun getMissingResources(style: Settings.Doll.Style, cache: Map<List<Int>, ProcessingResultEvent>): List<Settings.Doll.StyleVariant> =
        style.variants.filter { !cache.containsKey(listOf(it.resultComboId)) }

    /** The photo with the combos applied in turn, from the cache or processed (each step is cached). Blocks. */
    @JvmStatic
    fun getResult(viewModel: DollViewModel, combos: List<Int>): ProcessingResultEvent {
        viewModel.resourceCache[combos]?.let { return it }
        val input = if (combos.size == 1) viewModel.photo!! else getResult(viewModel, combos.dropLast(1)).let {
            CropNRotateModel(ImageUriPair(it.resultUri, it.resultUri, it.remoteUri, null), CropNRotateBase().apply { cropRect = RectF(0f, 0f, 1f, 1f) }, true, true, null)
        }
        return process(viewModel.context, viewModel.sessionId, combos.last(), input).also { viewModel.resourceCache[combos] = it }
    }

    private fun process(context: Context, sessionId: Double, comboId: Int, photo: CropNRotateModel): ProcessingResultEvent = runBlocking {
        val response = RestClient.getClient(context).fetchDoc(comboId.toLong()).execute()
        val combo = CompositionModel(context, response.body() ?: throw HttpException(response.code(), response.message()), "doll")
        val thread = CoroutineOrThread(null)
        val info = AnalyticsInfo.create(combo, AnalyticsEvent.ProcessingType.Composition)
        val uploaded = ImageProcessModelProvider(context, thread).upload(sessionId, combo, arrayOf(photo), info, 0)
        val state = ProcessorState(context, sessionId, uploaded, null, combo, null, info, arrayOf(photo), null, 0, 0,
            false, null, null, true, -1, thread)
        while (state.fetchResultUri() == null) {
            thread.throwIfInterrupted()
            Thread.sleep(400)
        }
        state.downloadResult()
    }
}
