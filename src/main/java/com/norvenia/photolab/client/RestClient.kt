/*
 * Builds and caches the Retrofit CompositionAPI client. Its OkHttp layers add the stored user
 * token and client query parameters to each request, and retry once with the token after an auth
 * challenge. getClient creates one shared instance on first use; tokenChanged drops it so the next
 * call rebuilds it. setUseTestServer stores a server flag, logs out and drops the cached client,
 * so the new base URL takes effect. Gson is shared as well, and logout clears tokens, login
 * sessions, a preference file, feed state and cookies.
 */
package com.norvenia.photolab.client

import android.content.Context
import android.text.TextUtils
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import androidx.core.content.ContextCompat
import com.facebook.login.LoginManager
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.norvenia.photolab.loaders.FeedLoader
import com.norvenia.photolab.models.SocialProvider
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.photolab.utils.network.OkHttpUtils
import java.io.IOException
import okhttp3.Authenticator
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

open class RestClient {

    companion object {

        const val PREF_NAME = "composition_client"
        const val KEY_USE_TEST_URL = "use_test_url"

        /**
         * Volatile so that other threads see a finished instance without locking; tokenChanged
         * resets it to null.
         */
        @Volatile
        private var sApiInterface: CompositionAPI? = null

        const val BASE_URL = "https://social-api.example/api/v1/"

        @Volatile
        private var sGsonInstance: Gson? = null

        @JvmStatic
        fun getClient(context: Context): CompositionAPI {
            // The field is read once into a local, so the check and the return use the same
            // reference even if tokenChanged clears the field in between.
            var apiInterface = sApiInterface
            if (apiInterface == null) {
                synchronized(RestClient::class.java) {
                        // The field is read again under the lock, so only the first of several
                        // racing threads builds the client.
                        apiInterface = sApiInterface
                        if (apiInterface == null) {
                            val builder = OkHttpUtils.getInstance(context).newClientBuilder()
                            // The application context is used because the cached client outlives
                            // any activity that calls this.
                            apiInterface = createNewClient(context.applicationContext, builder)
                            sApiInterface = apiInterface
                        }
                }
            }

            return apiInterface!!
        }

        @JvmStatic
        fun createNewClient(context: Context, builder: OkHttpClient.Builder): CompositionAPI {

            builder
                // automatically add auth token
                .authenticator(object : Authenticator {
                    // OkHttp calls this after an auth challenge; returning null stops retrying and
                    // passes that response on.
                    override fun authenticate(route: Route?, response: Response): Request? {
                        // The original reply counts as 1, so it gets one retry; a failed retry
                        // counts as 2 and ends the loop.
                        if (responseCount(response) >= 2) {
                            return null
                        }

                        val currentToken: String? = UserToken.getToken(context)
                        return response.request.newBuilder()
                            .apply {
                                // With no stored token, the request is retried once without the
                                // header.
                                if (currentToken != null) {
                                    header("Access-Token", currentToken)
                                }
                            }
                            .build()
                    }
                })
                // add default headers
                .addInterceptor(object : Interceptor {
                    @Throws(IOException::class)
                    override fun intercept(chain: Interceptor.Chain): Response {
                        val requestBuilder = chain.request().newBuilder()
                            .header("Accept", "application/json")
                            .method(chain.request().method, chain.request().body)

                        // add user token to all requests
                        val token: String? = UserToken.getToken(context)

                        // A null or empty token sends no header rather than a blank one.
                        if (!TextUtils.isEmpty(token)) {
                            requestBuilder.header("Access-Token", token!!)
                        }

                        // add client params (product, version, etc.)
                        val newUrl: HttpUrl.Builder = chain.request().url.newBuilder()
                        AnalyticsDeviceInfo.getInstance(context).appendParamsToHttpUrl(context, newUrl)
                        requestBuilder.url(newUrl.build())

                        return chain.proceed(requestBuilder.build())
                    }
                })

            // The test-server flag is read only here, which is why switching servers must discard
            // the cached client.
            return Retrofit.Builder()
                .baseUrl(Utils.getServerUrl(context, BASE_URL, isUseTestServer(context)))
                .client(builder.build())
                // Callbacks on the main thread, as Retrofit does on Android.
                .callbackExecutor(ContextCompat.getMainExecutor(context))
                .addConverterFactory(GsonConverterFactory.create(getGson()))
                .build()
                .create(CompositionAPI::class.java)
        }

        private fun responseCount(response: Response): Int {
            var res: Response? = response
            var result = 1
            // Each pass steps to priorResponse and counts it; for example, a reply with one
            // earlier response gives 2.
            while (res!!.priorResponse.also { res = it } != null) {
                result++
            }
            return result
        }

        @JvmStatic
        fun getGson(): Gson {
            if (sGsonInstance == null) {
                synchronized(RestClient::class.java) {
                        if (sGsonInstance == null) {
                            // Field userId maps to user_id, and dates read and write in a form
                            // like "yyyy-MM-dd HH:mm:ss".
                            sGsonInstance = GsonBuilder()
                                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                                .setDateFormat("yyyy-MM-dd' '" + "HH:mm:ss")
                                .create()
                        }
                }
            }

            return sGsonInstance!!
        }

        @JvmStatic
        fun isUseTestServer(context: Context): Boolean {
            // Defaults to false when the flag has never been stored.
            return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_USE_TEST_URL, false)
        }

        @JvmStatic
        fun setUseTestServer(context: Context, value: Boolean) {
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_USE_TEST_URL, value)
                .apply()

            // Tokens from the old server are dropped, and the next getClient builds against the
            // new base URL.
            logout(context)
            tokenChanged()
        }

        @JvmStatic
        fun logout(context: Context) {
            // Any failure is printed and swallowed, so the steps after the failing one are
            // skipped.
            try {
                val provider: SocialProvider? = UserToken.getSocialProvider(context)
                if (SocialProvider.Huawei == provider) {
                    // no separate sign-out is done for Huawei accounts
                }
                // Clearing the token first means requests made from now on carry no Access-Token
                // header.
                UserToken.clear(context)
                LoginManager.getInstance().logOut()
                context.getSharedPreferences("com.steelkiwi.instagramhelper.SharedPrefUtils", Context.MODE_PRIVATE)
                    .edit()
                    .clear()
                    .apply()
                FeedLoader.onLogout(context)

                CookieSyncManager.createInstance(context)
                CookieManager.getInstance().removeAllCookie()
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }

        @JvmStatic
        fun tokenChanged() {
            // Takes the same lock as getClient, so a concurrent build either completes first or
            // sees the cleared field.
            synchronized(RestClient::class.java) {
                    sApiInterface = null
            }
        }
    }
}
