/*
 * Converts a two-colour 32×32 GIF to MP4 through Robolectric's media shadows and checks the size
 * of the written file.
 */
package com.norvenia.stickers.gif

import android.media.MediaFormat
import android.net.Uri
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class GifToMp4ConverterTest {

    @Test
    fun gifBecomesAnMp4File() {
        val context = RuntimeEnvironment.getApplication()
        // the device's H.264 encoder: Robolectric's codec passes each frame through
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
            ShadowMediaCodec.CodecConfig(32 * 32 * 3 / 2, 32 * 32 * 3 / 2) { input, output -> output.put(input) })
        // Builds a 32×32 RGB image whose left 16 columns are red and right 16 green, and writes it
        // as a GIF into the cache directory.
        val gif = File(context.cacheDir, "in.gif")
        val image = BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 32) for (y in 0 until 32) image.setRGB(x, y, if (x < 16) 0xFF0000 else 0x00FF00)
        ImageIO.write(image, "gif", gif)
        val mp4 = File(context.cacheDir, "out.mp4")

        // The expected length, 32 × 32 × 3 / 2 = 1536 bytes, is the same figure given above for
        // the encoder's input and output buffers.
        GifToMp4Converter().convertGifToMp4(context, Uri.fromFile(gif), mp4.path)

        // Robolectric's muxer writes the samples alone: here the one frame, passed through
        assertEquals(32 * 32 * 3 / 2L, mp4.length())
    }
}
