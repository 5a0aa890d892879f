/*
 * Reads the category passed by createIntent and titles the toolbar with its localized name. On
 * first creation it adds the content list fragment, whose arguments carry the category's id and
 * legacy id.
 */
package com.norvenia.photolab.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.norvenia.photolab.fragments.ContentListFragment
import com.norvenia.photolab.models.CategoryModel
import com.norvenia.photolab.models.config.LocalizedString
import com.informe.halloween.R

/** A category's effect grid: a toolbar screen holding ContentListFragment for the category. */
class CategoryActivity : ToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the category extra the screen finishes at once, and the rest of onCreate is
        // skipped.
        val category = intent.getParcelableExtra<CategoryModel>(CategoryModel.EXTRA) ?: return finish()
        setToolbarTitle(LocalizedString.getLocalized(this, category.title), 0)
        // On recreation the fragment manager restores the list fragment with its arguments, so the
        // fragment is added only on first creation.
        if (savedInstanceState == null) {
            val fragment = ContentListFragment()
            fragment.arguments = Bundle().apply {
                putInt("content_type", 2300000)
                putInt("content_id", category.id.toInt())
                putString("legacy_id", category.legacyId)
            }
            supportFragmentManager.beginTransaction().add(R.id.content_frame, fragment, ContentListFragment.TAG).commit()
        }
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context, category: CategoryModel): Intent =
            Intent(context, CategoryActivity::class.java).putExtra(CategoryModel.EXTRA, category)
    }
}
