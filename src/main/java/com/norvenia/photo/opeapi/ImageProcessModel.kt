package com.norvenia.photo.opeapi

import android.content.Context
import com.norvenia.photo.opeapi.retrofit.Mask
import com.norvenia.photolab.models.AnalyticsInfo
import com.norvenia.photolab.models.CropNRotateBase
import com.norvenia.photolab.models.SizedImageUri
import com.norvenia.photolab.models.TemplateModel
import kotlin.math.min

/**
 * A photo on the processing server: the uploaded copy (original) and the one processing uses
 * (resized, the same object when the upload was not scaled), the crop and rotation the server
 * applies, the aspect the effect asks for (0: any) and the photo's masks.
 */
class ImageProcessModel(
    @JvmField val original: SizedImageUri,
    @JvmField val resized: SizedImageUri?,
    @JvmField val cropNRotate: CropNRotateBase?,
    @JvmField val altMasks: List<Mask>?
) {
    @JvmField
    var aspect = 0f

    companion object {
        /** Gives each photo the aspect the template names for its position (the last one for the rest). */
        @JvmStatic
        fun prepareAspects(context: Context, models: Array<ImageProcessModel?>, template: TemplateModel, analyticsInfo: AnalyticsInfo?) {
            models.forEachIndexed { i, model -> model?.aspect = template.aspects[min(i, template.aspects.size - 1)] }
        }
    }
}
