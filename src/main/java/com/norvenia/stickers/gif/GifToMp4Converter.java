/*
 * Decodes a GIF from a content URI with Glide's standard GIF decoder and passes the decoder to
 * EncodeAndMux, which writes the frames to an MP4 at the given output path. The stream is opened
 * through the ContentResolver, read into the decoder and closed before encoding starts. The
 * decoder is cleared in the finally block whether encoding succeeds or fails, and any exception is
 * printed and then rethrown to the caller.
 */
package com.norvenia.stickers.gif;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;
import com.norvenia.stickers.utils.Utils;

import java.io.InputStream;

public class GifToMp4Converter {

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void convertGifToMp4(Context context, Uri uri, String outputFile) throws Exception {
        InputStream inputStream = null;
        StandardGifDecoder gifDecoder = null;

        ContentResolver resolver = context.getContentResolver();
        long startConvertTime = System.currentTimeMillis();
        Glide glide = Glide.get(context);
        // The provider takes frame bitmaps and byte arrays from the pools of the app's Glide
        // instance, so the decoder reuses memory that Glide manages.
        GifBitmapProvider gifBitmapProvider = new GifBitmapProvider(glide.getBitmapPool(), glide.getArrayPool());

        try {
            inputStream = resolver.openInputStream(uri);
            gifDecoder = new StandardGifDecoder(gifBitmapProvider);
            gifDecoder.read(inputStream, inputStream.available());
            // Moves the decoder onto the first frame before the encoder reads from it.
            gifDecoder.advance();

            try {
                inputStream.close();
            } catch (Throwable e) {
                // Failed to close the stream
            }
            // Nulling the reference keeps the finally block from closing the stream a second time.
            inputStream = null;

            Utils.logMemoryUsage();
            new EncodeAndMux().encode(gifDecoder, outputFile);
            Utils.logMemoryUsage();

            Log.i("GifToMp4Converter", "Time = " + (System.currentTimeMillis() - startConvertTime));
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable e) {
                    // Failed to close the stream
                }
            }

            if (gifDecoder != null) {
                gifDecoder.clear();
            }
        }
    }
}
