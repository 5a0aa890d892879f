package com.norvenia.photolab.db

import android.content.Context
import android.net.Uri
import android.util.Size
import com.norvenia.photolab.models.SizedImageUri
import com.norvenia.photolab.utils.singleton.SingletonHolder1
import java.io.File

/**
 * The images the user picked (table recent): per source uri, when it was picked and the local
 * sized copy made of it (none yet: Uri.EMPTY).
 */
class RecentImageSource private constructor(context: Context) {

    val dbHelper: DbImpl = DbImpl.getInstance(context)

    fun getSizedImageUri(uri: Uri): SizedImageUri? {
        dbHelper.readableDatabase.query(
            "recent", arrayOf("sized_uri", "width", "height"), "_id=?",
            arrayOf(uri.toString()), null, null, null
        ).use { c ->
            if (!c.moveToFirst()) return null
            val sized = c.getString(0)
            val size = if (c.getInt(1) > 0 && c.getInt(2) > 0) Size(c.getInt(1), c.getInt(2)) else null
            return SizedImageUri(if (sized.isNullOrEmpty()) Uri.EMPTY else Uri.parse(sized), size)
        }
    }

    /** True unless a sized copy of the uri exists (of the given size, when one is given). */
    fun isStale(uri: Uri, width: Int?, height: Int?): Boolean {
        val sized = getSizedImageUri(uri) ?: return true
        val path = sized.uri.path
        if (path == null || !File(path).isFile) return true
        return (width != null && sized.size?.width != width) || (height != null && sized.size?.height != height)
    }

    companion object : SingletonHolder1<RecentImageSource, Context>(::RecentImageSource)
}
