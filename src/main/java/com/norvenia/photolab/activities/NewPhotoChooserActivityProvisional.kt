// Stands in for NewPhotoChooserActivity.kt (the photo chooser, step 10), which is on the left-out
// list until the classes it needs exist: the screen's class with the intent builders that the
// effect lists and the web bridge call, writing the extras as that file does (the title of doll
// and neuro-portrait effects comes with it). This file goes when NewPhotoChooserActivity.kt comes in.
package com.norvenia.photolab.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.norvenia.photolab.activities.portrait.NewPhotoChooserActivityPortrait
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.utils.analytics.AnalyticsUtils

open class NewPhotoChooserActivity : UploaderSensitiveActivity() {
    companion object {
        @JvmStatic
        fun createIntent(context: Context, template: TemplateModel): Intent =
            createIntentFull(context, template, Settings.isCameraPhotoChooser(context, template), false)

        @JvmStatic
        fun createIntentWithCamera(context: Context, template: TemplateModel, startCamera: Boolean): Intent =
            createIntentFull(context, template, startCamera, false)

        @JvmStatic
        fun createIntentFull(context: Context, template: TemplateModel, startCamera: Boolean, suppressTutorial: Boolean): Intent {
            val intent = Intent(context, NewPhotoChooserActivityPortrait::class.java)
            intent.putExtra(Intent.EXTRA_TITLE, template.title)
            intent.putExtra(TemplateModel.EXTRA, template)
            intent.putExtra("log_template_id", template.id)
            intent.putExtra("suppress_tutorial", suppressTutorial)
            intent.putExtra("start_camera", startCamera)
            intent.putExtra("from_tab_or_activity", if (context is Activity) AnalyticsUtils.getScreenName(context) else null)
            return intent
        }

        @JvmStatic
        fun createLazyIntent(context: Context, template: TemplateModel, mainCategoryId: Int?, startCamera: Boolean): Intent {
            val intent = createIntentWithCamera(context, template, startCamera)
            intent.putExtra("lazy_init_photo_chooser", true)
            if (mainCategoryId != null && mainCategoryId > 0) {
                intent.putExtra("force_category_id", mainCategoryId)
            }
            return intent
        }
    }
}
