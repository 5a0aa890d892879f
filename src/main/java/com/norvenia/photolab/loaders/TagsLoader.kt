package com.norvenia.photolab.loaders

import android.content.Context
import com.norvenia.photolab.client.CompositionAPI
import com.norvenia.photolab.exceptions.ErrorServerResponse
import com.norvenia.photolab.exceptions.IllegalServerAnswer

/** The best hashtags for the tag chips of a feed (userId: the feed's owner or tab, may be null). */
class TagsLoader(context: Context, api: CompositionAPI, val userId: Int?) :
    RetrofitLoader<MutableList<CompositionAPI.Tag>, CompositionAPI>(context, api, FeedLoader.feedUri) {

    /** The first (most used) tag of the last load. */
    @JvmField
    var savePrimaryValue: String? = null

    override fun loadFromApi(api: CompositionAPI): MutableList<CompositionAPI.Tag> {
        val response = api.searchBest().execute()
        if (!response.isSuccessful) throw ErrorServerResponse(response)
        val tags = response.body() ?: throw IllegalServerAnswer()
        savePrimaryValue = tags.firstOrNull()?.term
        return tags
    }
}
