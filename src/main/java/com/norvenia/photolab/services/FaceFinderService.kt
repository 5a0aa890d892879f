/*
 * Decodes the photo once and scales it so its longer side is at most maxSide (512 when null). It
 * then asks FaceDetector for up to one face; a photo that can't be opened or decoded counts as
 * having none.
 */
package com.norvenia.photolab.services

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.FaceDetector
import android.net.Uri

object FaceFinderService {

    /** Whether the image shows a face, found by the framework's detector on a copy at most maxSide wide. */
    @JvmStatic
    fun hasFaces(context: Context, uri: Uri, maxSide: Int?): Boolean {
        val options = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.RGB_565 }
        val decoded = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
            ?: return false
        val scale = minOf(1f, (maxSide ?: 512).toFloat() / maxOf(decoded.width, decoded.height))
        // FaceDetector needs an even width, so the low bit is cleared. A 1000x700 photo at 512
        // gives 512x358, and a 101x51 photo becomes 100x51.
        val width = maxOf(2, (decoded.width * scale).toInt() and 1.inv())
        val height = maxOf(1, (decoded.height * scale).toInt())
        val bitmap = Bitmap.createScaledBitmap(decoded, width, height, true).copy(Bitmap.Config.RGB_565, false)
        return FaceDetector(width, height, 1).findFaces(bitmap, arrayOfNulls(1)) > 0
    }
}
