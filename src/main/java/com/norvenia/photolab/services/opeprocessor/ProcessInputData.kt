/*
 * Bundles the parameters of one processing run, built either directly or from a saved
 * ProcessorStateData, in which case that state is kept for later reading.
 */
package com.norvenia.photolab.services.opeprocessor

import android.os.Bundle
import com.norvenia.photolab.models.AnalyticsInfo
import com.norvenia.photolab.models.CompositionStep
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.services.processing.ProcessorStateData

class ProcessInputData(
        val ratio: Double,
        val count: Int,
        val timestamp: Long,
        val templateModel: TemplateModel,
        val secondTemplateModel: TemplateModel?,
        val cropModels: Array<CropNRotateModel>?,
        val analyticsInfo: AnalyticsInfo?,
        val pageIndex: Int,
        val mode: Int,
        val extras: Bundle?,
        val compositionSteps: ArrayList<CompositionStep>?
) {
    /**
     * Copies the state fields, fixes mode at 1 and extras at null, and keeps the state object
     * itself in processorState.
     */
    constructor(processorStateData: ProcessorStateData) : this(
            ratio = processorStateData.ratio, count = processorStateData.count, timestamp = processorStateData.timestamp, templateModel = processorStateData.templateModel, secondTemplateModel = processorStateData.secondTemplateModel, cropModels = processorStateData.cropModels, analyticsInfo = processorStateData.analyticsInfo, pageIndex = processorStateData.pageIndex, mode = 1, extras = null, compositionSteps = processorStateData.compositionSteps
    ) {
        this.processorState = processorStateData
    }

    /**
     * sessionId is another name for ratio, not a separate value.
     */
    val sessionId: Double
        get() = ratio

    /**
     * Stays null when built through the primary constructor; only the secondary constructor sets
     * it.
     */
    var processorState: ProcessorStateData? = null
        private set
}
