package com.norvenia.photolab.models

import android.content.Context
import com.norvenia.photolab.db.DbHelper
import com.norvenia.photolab.models.config.Settings

/**
 * An ad rule of a content list (config `ads_repeat`, per placement): a native ad of the source at
 * position start, and again every repeat positions after it; scroll puts a row of ads instead.
 */
class RepeatModel {
    var start: Int = 0
    var repeat: Int = 0
    var provider: String? = null
    var adsId: String? = null
    var scroll: Boolean = false

    /** A native ad cell's place in a content list. */
    class AdModel(id: Long, @JvmField val source: AdSource) : TypedContent(id, "ad")

    companion object {
        @JvmStatic
        fun getByTab(context: Context, dbHelper: DbHelper, tabId: Int, key: String?): ArrayList<RepeatModel>? =
            Settings.getAdsRepeatModels(context, key)

        @JvmStatic
        fun getByCategory(context: Context, dbHelper: DbHelper, categoryId: Int, key: String?): ArrayList<RepeatModel>? =
            Settings.getAdsRepeatModels(context, "effects")

        /**
         * Inserts the ad items into list, a page that follows loadedCount items already shown, so
         * the positions count from the start of the whole list.
         */
        @JvmStatic
        fun fillContentList(list: MutableList<TypedContent>, repeats: List<RepeatModel>?, loadedCount: Int) {
            for (r in repeats ?: return) {
                val source = AdSource(r.provider, r.adsId)
                var p = r.start
                while (p < loadedCount && r.repeat > 0) p += r.repeat
                while (p >= loadedCount && p - loadedCount <= list.size) {
                    val id = -(p + 1L)
                    list.add(p - loadedCount, if (r.scroll) AdScrollModel(id, source) else AdModel(id, source))
                    if (r.repeat <= 0) break
                    p += r.repeat
                }
            }
        }
    }
}
