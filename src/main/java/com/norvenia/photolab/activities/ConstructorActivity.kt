package com.norvenia.photolab.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import com.norvenia.photolab.models.ConstructorModel
import com.norvenia.photolab.models.ImageUriPair
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.utils.KtUtils

open class ConstructorActivity : ToolbarActivity() {
    @JvmField
    val mVariants = ArrayList<ConstructorModel>()
    private lateinit var imageView: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        imageView = ImageView(this)
        setContentView(imageView)
        intent.getParcelableExtra<ConstructorModel>(TemplateModel.EXTRA)?.let { mVariants.add(it) }
        onVariantsChanged()
    }

    fun getCurrentModel(): ConstructorModel? = mVariants.lastOrNull()

    fun onVariantsChanged() {
        val uri = getCurrentModel()?.results?.lastOrNull()
            ?: intent.getParcelableExtra<ImageUriPair>(ImageUriPair.EXTRA)?.cache
        imageView.setImageURI(uri)
    }

    companion object {
        @JvmField
        val TAG = KtUtils.getTag2(ConstructorActivity::class)

        @JvmStatic
        fun buildIntent(context: Context): Intent = Intent(context, ConstructorActivity::class.java)

        @JvmStatic
        fun createIntent(context: Context): Intent = buildIntent(context)

        @JvmStatic
        fun getCleanIntent(context: Context): Intent =
            buildIntent(context).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
}
