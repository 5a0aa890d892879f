package com.norvenia.photolab.loaders

import android.content.Context
import com.norvenia.photolab.client.CompositionAPI
import com.norvenia.photolab.exceptions.ErrorServerResponse
import com.norvenia.photolab.exceptions.IllegalServerAnswer
import com.norvenia.photolab.fragments.UserEffectsFragment
import com.norvenia.photolab.models.config.Effect

/**
 * A user's own effects, a page from offset on: the signed-in user's (ME) or the user uid's. A page
 * after the first is appended to the effects loaded before.
 */
class UserEffectsLoader(context: Context, api: CompositionAPI, val type: UserEffectsFragment.Type, val uid: Int) :
    RetrofitLoader<MutableList<Effect>, CompositionAPI>(context, api, FeedLoader.meUri) {

    @JvmField
    var offset = 0

    @JvmField
    var hasError = false

    fun getList(): List<Effect>? = lastResult

    override fun loadFromApi(api: CompositionAPI): MutableList<Effect> {
        hasError = false
        try {
            val call = if (type == UserEffectsFragment.Type.ME) api.meEffects(offset) else api.userEffects(uid, offset)
            val response = call.execute()
            if (!response.isSuccessful) throw ErrorServerResponse(response)
            val page = response.body() ?: throw IllegalServerAnswer()
            val before = lastResult
            return if (offset > 0 && before != null) ArrayList(before).apply { addAll(page) } else page
        } catch (e: Exception) {
            hasError = true
            throw e
        }
    }
}
