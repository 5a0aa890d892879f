/*
 * Reorders a mixed content list in place by the Sort's field and direction, leaving ad items at
 * their indexes. The non-ad items are taken out, stably sorted by id or by title (localized for
 * categories), reversed when desc is set, and written back into the non-ad slots in order. A null
 * Sort, a null field or an unknown field leaves the list unchanged.
 */
package com.norvenia.photolab.utils

import android.content.Context
import com.norvenia.photolab.models.AdScrollModel
import com.norvenia.photolab.models.CategoryModel
import com.norvenia.photolab.models.RepeatModel
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.models.TypedContent
import com.norvenia.photolab.models.config.LocalizedString
import com.norvenia.photolab.models.config.Sort

/** Orders a content list by its tab's or category's Sort ("id" or "title"); ad items keep their places. */
object Sorter {
    @JvmStatic
    fun sort(context: Context, list: MutableList<TypedContent>, sort: Sort?, key: String?) {
        val by = sort?.by ?: return
        val isAd = { c: TypedContent -> c is RepeatModel.AdModel || c is AdScrollModel }
        val selector: (TypedContent) -> Comparable<*>? = when (by) {
            "id" -> { c -> c.id }
            "title" -> { c ->
                when (c) {
                    is TemplateModel -> c.title
                    is CategoryModel -> LocalizedString.getLocalized(context, c.title)
                    else -> null
                }
            }
            else -> return
        }
        // compareBy puts null keys first, so items without a title lead an ascending sort and
        // trail a descending one.
        var sorted = list.filterNot(isAd).sortedWith(compareBy(selector))
        if (sort.desc) sorted = sorted.reversed()
        val it = sorted.iterator()
        // For example, [B, ad, A] by title gives [A, ad, B]. The iterator holds exactly as many
        // items as there are non-ad slots.
        for (i in list.indices) if (!isAd(list[i])) list[i] = it.next()
    }
}
