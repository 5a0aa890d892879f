/*
 * Bundles a processing result with its template and the source photo models for buildInputData.
 */
package com.norvenia.photolab.notifications

import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.TemplateModel

data class ProcessingResultData(
    val result: ProcessingResultEvent,
    val templateModel: TemplateModel,
    val models: Array<CropNRotateModel>
)
