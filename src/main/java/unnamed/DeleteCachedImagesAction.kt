package unnamed

import android.content.Context
import com.norvenia.photolab.services.CacheAndUpload
import java.io.File

/** Deletes the cached copies of the picked images (and forgets them); answers the failure, or null. */
class DeleteCachedImagesAction(private val context: Context) : () -> Throwable? {
    override fun invoke(): Throwable? = try {
        val cache = CacheAndUpload.getInstance(context)
        cache.cached.clear()
        cache.uploaded.clear()
        File(context.cacheDir, "cache").listFiles()?.forEach { it.delete() }
        null
    } catch (e: Throwable) {
        e
    }
}
