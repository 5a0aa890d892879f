package unnamed

import android.content.Context
import com.norvenia.photolab.services.CacheAndUpload

/** Forgets the server copies of the picked images, as if they had expired there; answers the failure, or null. */
class ForceExpireAction(private val context: Context) : () -> Throwable? {
    override fun invoke(): Throwable? = try {
        CacheAndUpload.getInstance(context).uploaded.clear()
        null
    } catch (e: Throwable) {
        e
    }
}
