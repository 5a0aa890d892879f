package com.norvenia.photo.opeapi.retrofit

import android.content.Context
import com.norvenia.photolab.exceptions.HttpException
import com.norvenia.photolab.utils.network.OkHttpUtils
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/** The processing server (photos are uploaded through CacheAndUpload): start an effect on uploaded photos, ask for the task's result. */
interface OpeApi {
    @FormUrlEncoded
    @POST("process")
    fun process(@FieldMap fields: Map<String, String>): Call<TaskAnswer>

    @GET("result/{task}")
    fun result(@Path("task") taskId: String): Call<TaskAnswer>

    /** status: InProgress, OK (result_url) or Error (code, description). */
    class TaskAnswer(
        @JvmField val task_id: String?,
        @JvmField val status: String?,
        @JvmField val result_url: String?,
        @JvmField val code: String?,
        @JvmField val description: String?
    )

    companion object {
        const val BASE_URL = "https://processing.example/"

        @JvmStatic
        fun create(context: Context): OpeApi = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(OkHttpUtils.getClient(context))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(OpeApi::class.java)
    }
}

/** Runs the call on this thread; an HTTP error status becomes HttpException(code). */
fun <T> Call<T>.answer(): T {
    val response = execute()
    if (!response.isSuccessful) throw HttpException(response.code(), response.message())
    return response.body()!!
}
