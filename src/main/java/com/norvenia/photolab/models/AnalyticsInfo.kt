package com.norvenia.photolab.models

import com.norvenia.photolab.utils.analytics.AnalyticsEvent

/** What the analytics of one processing run name: the template, the processing type, the photo count. */
class AnalyticsInfo(
    @JvmField val analyticId: String?,
    @JvmField val processingType: AnalyticsEvent.ProcessingType,
    @JvmField val count: Int
) {
    companion object {
        @JvmStatic
        @JvmOverloads
        fun create(template: TemplateModel, processingType: AnalyticsEvent.ProcessingType, count: Int = 1) =
            AnalyticsInfo(template.analyticId, processingType, count)
    }
}
