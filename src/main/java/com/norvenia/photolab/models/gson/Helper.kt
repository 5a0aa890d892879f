package com.norvenia.photolab.models.gson

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder

/** The app's shared Gson instances: the plain one and the one for the remote config (snake_case). */
object Helper {

    private val gson: Gson = Gson()

    private val configGson: Gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .create()

    @JvmStatic
    fun getGson(): Gson = gson

    @JvmStatic
    fun getConfigGson(): Gson = configGson
}
