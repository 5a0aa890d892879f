package com.norvenia.photolab.utils.network

import android.content.Context
import com.norvenia.photolab.utils.singleton.SingletonHolder1
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * The app's one OkHttp client; every client the app builds derives from it. When the system
 * property [SERVER_PROPERTY] holds a base URL, a request for https://HOST/PATH?Q goes to
 * BASE/HOST/PATH?Q instead (the local server), while the code keeps naming its hosts.
 */
class OkHttpUtils private constructor(context: Context) {

    val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(ServerSettingInterceptor)
        .build()

    fun newClientBuilder(): OkHttpClient.Builder = client.newBuilder()

    private object ServerSettingInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val url = toServerUrl(request.url.toString())
            return chain.proceed(if (url == request.url.toString()) request else request.newBuilder().url(url).build())
        }
    }

    companion object : SingletonHolder1<OkHttpUtils, Context>(::OkHttpUtils) {

        const val SERVER_PROPERTY = "photolab.server"

        /** The url as requested under the setting (for callers outside OkHttp). */
        @JvmStatic
        fun toServerUrl(url: String): String {
            val server = System.getProperty(SERVER_PROPERTY)?.trimEnd('/')
            if (server.isNullOrEmpty() || url.startsWith("$server/")) return url
            val u = url.toHttpUrl()
            val query = u.encodedQuery?.let { "?$it" } ?: ""
            return "$server/${u.host}${u.encodedPath}$query"
        }

        @JvmStatic
        fun getClient(context: Context): OkHttpClient = getInstance(context).client

        @JvmStatic
        fun withTimeouts(client: OkHttpClient, connectMillis: Long, readMillis: Long): OkHttpClient.Builder =
            client.newBuilder()
                .connectTimeout(connectMillis, TimeUnit.MILLISECONDS)
                .readTimeout(readMillis, TimeUnit.MILLISECONDS)

        /** "type/subtype" of the media type, or the default when there is none. */
        @JvmStatic
        fun getMimeType(mediaType: MediaType?, default: String): String =
            mediaType?.let { "${it.type}/${it.subtype}" } ?: default
    }
}
