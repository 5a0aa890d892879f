/*
 * Keeps each placement's page on disk in step with its URL from the settings. preload replaces the
 * stored page only when its Banner-Id or ETag changed, and clears the stored copy when the server
 * answers anything but 200. Each change is announced on the content URI. preloadAll takes each
 * placement's lock around its load, and removeShown and resetPreloaded drop stored copies.
 */
package com.norvenia.photolab.services

import android.content.Context
import android.net.Uri
import com.norvenia.photolab.models.Banner
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.network.OkHttpUtils
import okhttp3.Request
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Preloads placement pages where Banner reads them: the page in filesDir/banners/<placement>.html,
 * its Banner-Id and ETag in the "web_banners" prefs. A change is announced on the content URI.
 */
object WebBannerPreloaderService {

    /**
     * One lock per placement, created on first use.
     */
    private val locks = ConcurrentHashMap<String, Lock>()

    @JvmStatic
    fun getContentUri(): Uri = Uri.parse("content://com.norvenia.photolab.web_banners")

    @JvmStatic
    fun getStateUri(): Uri = getContentUri().buildUpon().appendPath("state").build()

    @JvmStatic
    fun getLock(placement: String): Lock = locks.getOrPut(placement) { ReentrantLock() }

    @JvmStatic
    fun preload(context: Context, placement: String) {
        val url = Settings.getWebBanner(context, placement)?.url ?: return
        val prefs = context.getSharedPreferences(Banner.PREFS_NAME, Context.MODE_PRIVATE)
        val file = File(File(context.filesDir, Banner.ASSETS_DIR), "$placement.html")
        try {
            OkHttpUtils.getClient(context).newCall(Request.Builder().url(url).build()).execute().use { response ->
                val id = response.header("Banner-Id")
                val etag = response.header("ETag")
                if (response.code != 200) {
                    // A copy is cleared and announced only if one was stored, so repeated failures
                    // send no change notices.
                    if (prefs.contains(placement + "_id") || prefs.contains(placement + "_etag")) {
                        prefs.edit().remove(placement + "_id").remove(placement + "_etag").apply()
                        file.delete()
                        context.contentResolver.notifyChange(getContentUri(), null)
                    }
                    return
                }
                // An unchanged id and ETag with the page still on disk means there is nothing to
                // write. A header missing both times compares equal as null.
                if (file.exists() && id == prefs.getString(placement + "_id", null)
                    && etag == prefs.getString(placement + "_etag", null)) return
                file.parentFile?.mkdirs()
                // The page is written before the prefs, so a stored id and ETag always describe a
                // file already in place.
                file.writeText(response.body!!.string())
                prefs.edit().putString(placement + "_id", id).putString(placement + "_etag", etag).apply()
                context.contentResolver.notifyChange(getContentUri(), null)
            }
        } catch (t: Throwable) {
            // Any failure, whether network or disk, is only logged, and the prefs are left
            // untouched.
            AnalyticsUtils.logException(t, context)
        }
    }

    /** Preloads the placements of the config's preload order, in order, each under its lock (as PlacementLoader takes it). */
    @JvmStatic
    fun preloadAll(context: Context) {
        Settings.getPlacementsPreloadOrder(context)?.forEach { placement -> getLock(placement).withLock { preload(context, placement) } }
    }

    /** Once a preloaded banner has been shown, its copy goes, so the next show preloads afresh. */
    @JvmStatic
    fun removeShown(context: Context, placement: String, bannerId: String?) {
        val prefs = context.getSharedPreferences(Banner.PREFS_NAME, Context.MODE_PRIVATE)
        // A null id, or one that a later preload has replaced, leaves the newer copy alone.
        if (bannerId == null || bannerId != prefs.getString(placement + "_id", null)) return
        prefs.edit().remove(placement + "_id").remove(placement + "_etag").apply()
        File(File(context.filesDir, Banner.ASSETS_DIR), "$placement.html").delete()
    }

    @JvmStatic
    fun resetPreloaded(context: Context) {
        context.getSharedPreferences(Banner.PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
        File(context.filesDir, Banner.ASSETS_DIR).deleteRecursively()
    }
}
