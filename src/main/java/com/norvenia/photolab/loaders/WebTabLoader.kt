/*
 * Loads a web tab's url and timeout from the options stored under tabId, parsing the JSON with the
 * config Gson, and reloads on each start.
 */
package com.norvenia.photolab.loaders

import android.content.Context
import android.util.Pair
import com.norvenia.photolab.db.DbHelper
import com.norvenia.photolab.models.config.Content
import com.norvenia.photolab.models.gson.Helper
import com.norvenia.stickers.loaders.BasicCoroutineLoader

/** A web tab's page url and load timeout (seconds), from the tab's options in the DB. */
class WebTabLoader(context: Context, private val tabId: Int) : BasicCoroutineLoader<Pair<String?, Int?>>(context) {

    override fun loadInBackground(): Pair<String?, Int?> {
        val json = DbHelper.getInstance(context).getTabOptions(tabId)
        // When no options are stored, the result is a pair of two nulls rather than an error.
        val options = json?.let { Helper.getConfigGson().fromJson(it, Content.Screen.Options::class.java) }
        return Pair.create(options?.url, options?.timeout)
    }

    override fun onStartLoading() {
        super.onStartLoading()
        forceLoad()
    }
}
