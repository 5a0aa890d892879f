/*
 * Shares a sticker with a messenger. send downloads a remote sticker on the IO dispatcher and
 * re-encodes it as a JPEG in the cache. If the fragment is still alive, it passes the file to
 * sendSticker. sendSticker wraps file uris with the FileProvider and opens a chooser for
 * ACTION_SEND, with the pack name as an extra.
 */
package com.norvenia.photolab.wastickers

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.fragment.app.Fragment
import com.informe.halloween.R
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.network.OkHttpUtils
import com.norvenia.stickers.utils.UtilsCommon
import com.norvenia.stickers.utils.toast.ToastType
import com.norvenia.photolab.wastickers.fragments.SNDStickersResultFragment
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Sends a sticker to a messenger: a share intent with the image as its stream and the pack name
 * in EXTRA_PACK. A sticker that is not an image file yet is downloaded and made a JPEG first.
 */
class SNDStickerSender {

    fun sendSticker(context: Context, uri: Uri, packName: String) {
        // Android does not allow a file: uri to be handed to another app, so it becomes a
        // FileProvider content uri. Other uris pass through unchanged.
        val stream = if (uri.scheme == "file") Utils.getFileProviderUri(context, File(uri.path!!)) else uri
        val intent = Intent(Intent.ACTION_SEND)
            .setType("image/*")
            .putExtra(Intent.EXTRA_STREAM, stream)
            .putExtra(EXTRA_PACK, packName)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start the chooser.
            context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Utils.showToast(context, R.string.wa_stickers_no_app, ToastType.ERROR)
        }
    }

    /** A failed download shows an error and ends the fragment's progress. */
    suspend fun send(context: Context, packName: String, fragment: Fragment, uri: Uri) {
        val file = try {
            withContext(Dispatchers.IO) {
                val bitmap = OkHttpUtils.getClient(context).newCall(Request.Builder().url(uri.toString()).build())
                    .execute().use { BitmapFactory.decodeStream(it.body!!.byteStream()) ?: throw IOException("Not an image: $uri") }
                val dir = File(context.cacheDir, "wa_stickers").apply { mkdirs() }
                // The file is named after the uri's hash read as unsigned, so the same uri always
                // maps to the same name and the name has no minus sign. A hash of -1 gives
                // 4294967295.jpg.
                File(dir, "${uri.toString().hashCode().toUInt()}.jpg").apply {
                    outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
                }
            }
        } catch (e: IOException) {
            Utils.showToast(context, R.string.error_no_image, ToastType.ERROR)
            (fragment as? SNDStickersResultFragment)?.hideProgress()
            return
        }
        // The download can outlive the fragment; a dead fragment gets no share sheet.
        if (!UtilsCommon.isDead(fragment)) sendSticker(context, Uri.fromFile(file), packName)
    }

    companion object {
        const val EXTRA_PACK = "sticker_pack_id"
    }
}
