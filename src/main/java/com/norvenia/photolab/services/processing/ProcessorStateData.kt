package com.norvenia.photolab.services.processing

import android.net.Uri
import com.norvenia.photo.opeapi.ImageProcessModel
import com.norvenia.photolab.models.AnalyticsInfo
import com.norvenia.photolab.models.CompositionStep
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.TemplateModel

/** What a processing session needs to go on where it stopped: its input, the uploaded photos, the server's task and result. */
class ProcessorStateData(
    @JvmField val ratio: Double,
    @JvmField val count: Int,
    @JvmField val timestamp: Long,
    @JvmField val templateModel: TemplateModel,
    @JvmField val secondTemplateModel: TemplateModel?,
    @JvmField val cropModels: Array<CropNRotateModel>,
    @JvmField val analyticsInfo: AnalyticsInfo,
    @JvmField val pageIndex: Int,
    @JvmField val compositionSteps: ArrayList<CompositionStep>?,
    @JvmField val remoteUris: Array<ImageProcessModel>,
    @JvmField val faceDetect: Boolean,
    @JvmField val taskId: String?,
    @JvmField val resultUri: Uri?
)
