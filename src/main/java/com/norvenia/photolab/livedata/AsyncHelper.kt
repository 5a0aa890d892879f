/*
 * Drops from a list of image entries those whose sized image already exists, and may briefly wait
 * for entries recorded within the last five seconds. The scan and the wait run on
 * Dispatchers.Default, and the caller's list is changed in place and passed back to the callback
 * as the result. getMediaDate supplies each entry's recorded time from the "recent" table.
 */
package com.norvenia.photolab.livedata

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.text.TextUtils
import androidx.core.util.Pair
import com.norvenia.photolab.db.RecentImageSource
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.stickers.utils.UtilsCommon
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun checkPhotoMultiList(
    onPostExecute: KtUtils.OnPostExecute<LinkedList<Pair<String, CropNRotateModel>>>,
    context: Context,
    checkList: LinkedList<Pair<String, CropNRotateModel>>
) {
    val result = withContext(Dispatchers.Default) {
        var maxTimeLeft: Long = 0
        val DELAY: Long = 5000
        val source = RecentImageSource.getInstance(context)
        val it = checkList.iterator()

        while (it.hasNext()) {
            val m = it.next().second
            // An entry is removed when its sized image is known, meaning the uri is Uri.EMPTY or
            // its path is an existing file.
            val size = source.getSizedImageUri(m.uriPair.source.uri)
            if (size != null
                && (Uri.EMPTY == size.uri || File(size.uri.path).isFile)
            ) {
                it.remove()
                continue
            }
            // For each entry left, a date less than 5000 ms old sets the wait, keeping the largest
            // remainder. Entries 1200 and 4000 ms old give 3800 and 1000, so 3800 ms is waited,
            // and a missing date of -1 gives a huge diff and no wait.
            val now = System.currentTimeMillis()
            val time = getMediaDate(m.uriPair.source.uri, source)
            val diff = now - time
            if (diff < DELAY) {
                maxTimeLeft = (DELAY - diff).coerceAtLeast(maxTimeLeft)
            }
        }
        // The wait is skipped when every entry was removed.
        if (!UtilsCommon.isEmpty(checkList) && maxTimeLeft > 0 && maxTimeLeft <= DELAY) {
            try {
                // An exception from delay is only printed, and the list is still returned.
                delay(maxTimeLeft)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
        checkList
    }
    // Runs after withContext returns, back on the caller's dispatcher.
    onPostExecute.onPostExecute(result)
}

// Returns the time stored for the uri in the recent table, or -1 if missing or unreadable
private fun getMediaDate(uri: Uri, source: RecentImageSource): Long {
    var cursor: Cursor? = null
    try {
        // Looks up the row whose _id is the uri string, with the newest date first.
        cursor = source.dbHelper.readableDatabase.query(
            "recent", arrayOf("date"), "_id=?",
            arrayOf(uri.toString()), null, null, "date DESC"
        )
        if (cursor == null || !cursor.moveToFirst()) {
            return -1
        }
        val string = cursor.getString(cursor.getColumnIndex("date"))
        if (TextUtils.isEmpty(string)) {
            return -1
        }
        // The stored text is parsed as UTC with milliseconds.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        var date: Date? = null
        try {
            date = format.parse(string)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        // A parse failure leaves date null, giving -1.
        return date?.time ?: -1
    } catch (e: Throwable) {
        e.printStackTrace()
        return -1
    } finally {
        // Runs on every return path, including the early -1 returns.
        UtilsCommon.closeSilently(cursor)
    }
}
