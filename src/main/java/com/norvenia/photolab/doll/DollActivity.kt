package com.norvenia.photolab.doll

import android.net.Uri
import android.os.Bundle
import android.widget.FrameLayout
import androidx.lifecycle.ViewModelProvider
import com.informe.halloween.R
import com.norvenia.photolab.activities.ToolbarActivity
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.models.config.Settings

/** The doll screen of one doll effect key; its target template carries the web action it came from. */
class DollActivity : ToolbarActivity() {
    lateinit var templateModel: TemplateModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        templateModel = intent.getParcelableExtra(TemplateModel.EXTRA)!!
        setContentView(FrameLayout(this).apply { id = R.id.doll_layout })
        val styles = Settings.getDollStyles(this, Uri.parse(templateModel.legacyId).getQueryParameter("key")).orEmpty()
        ViewModelProvider(this)[DollViewModel::class.java].resourcesState.value =
            DollResourcesState.success(styles.map { DollStyleResources(it, it.getVariant(null)) })
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.doll_layout, DollStyleListFragment(), DollStyleListFragment.TAG).commit()
        }
    }

    companion object {
        private const val ACTION = "doll"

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
