package com.norvenia.photolab.doll

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.informe.halloween.R
import com.norvenia.photolab.activities.ToolbarActivity
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.models.config.Settings

/**
 * The doll screen of one doll effect key and the user's photo: the layout of the chosen style, the
 * styles below it. Its target template carries the web action it came from.
 */
class DollActivity : ToolbarActivity() {
    lateinit var templateModel: TemplateModel

    override fun getLayoutId() = -1

    override fun getContentLayoutId() = R.layout.doll_activity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        templateModel = intent.getParcelableExtra(TemplateModel.EXTRA)!!
        val viewModel = ViewModelProvider(this)[DollViewModel::class.java]
        if (viewModel.photo == null) {
            viewModel.photo = intent.getParcelableExtra(CropNRotateModel.TAG)
            viewModel.analyticsId = Uri.parse(templateModel.legacyId).getQueryParameter("key")
            viewModel.styles = Settings.getDollStyles(this, viewModel.analyticsId).orEmpty()
            viewModel.resourcesState.value = DollResourcesState.success(viewModel.getStyleResources())
        }
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.doll_layouts, DollLayoutsFragment())
                .add(R.id.doll_styles, DollStyleListFragment(), DollStyleListFragment.TAG).commit()
        }
    }

    companion object {
        private const val ACTION = "doll"

        /** The doll screen for the photo chosen for a doll target. */
        @JvmStatic
        fun createIntent(context: Context, target: TemplateModel, photo: CropNRotateModel): Intent =
            Intent(context, DollActivity::class.java).putExtra(TemplateModel.EXTRA, target).putExtra(CropNRotateModel.TAG, photo)

        /** The photo chooser's target for a doll key: its legacy id is the web action "doll?key&source". */
        @JvmStatic
        fun createTarget(key: String?, source: String?): TemplateModel {
            val legacyId = Uri.Builder().path(ACTION).appendQueryParameter("key", key)
                .appendQueryParameter("source", source).build().toString()
            return TemplateModel(-1L, legacyId, 0, null, null, null, null, null, 0f, 0f, null, 0)
        }

        @JvmStatic
        fun isDoll(template: TemplateModel?): Boolean = template?.legacyId?.startsWith("$ACTION?") == true

        @JvmStatic
        fun isDollModel(model: TemplateModel?): Boolean = isDoll(model)
    }
}
