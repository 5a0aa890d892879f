/*
 * The encode loop runs the codec in synchronous mode: it queues each frame as an NV12 buffer and
 * an end-of-stream buffer after the last one, and on every pass drains one output buffer. The
 * muxer starts only when the codec reports its output format, and the loop ends on the output
 * end-of-stream flag. The finally block releases the codec and muxer even on error. Frames are
 * read in the order getNextFrame, getNextDelay, advance.
 */
package com.norvenia.stickers.gif;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.nio.ByteBuffer;

/**
 * Encodes frames (of a GIF decoder positioned on its first frame, or any Frames) to H.264 with the
 * framework's MediaCodec and writes them to an MP4 file with MediaMuxer, each frame lasting its
 * delay.
 */
public class EncodeAndMux {
    private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Each dequeue waits up to 10 ms, so the loop keeps turning between input and output.
     */
    private static final long TIMEOUT_US = 10000;

    /** The frames to encode, read the way a GIF decoder is read. */
    public interface Frames {
        int getWidth();
        int getHeight();
        int getFrameCount();
        Bitmap getNextFrame();
        /** Milliseconds. */
        int getNextDelay();
        void advance();
    }

    public void encode(StandardGifDecoder decoder, String outputFile) throws Exception {
        // Adapts the GIF decoder to Frames with plain delegation, so both overloads share one
        // loop.
        encode(new Frames() {
            public int getWidth() { return decoder.getWidth(); }
            public int getHeight() { return decoder.getHeight(); }
            public int getFrameCount() { return decoder.getFrameCount(); }
            public Bitmap getNextFrame() { return decoder.getNextFrame(); }
            public int getNextDelay() { return decoder.getNextDelay(); }
            public void advance() { decoder.advance(); }
        }, outputFile);
    }

    public void encode(Frames decoder, String outputFile) throws Exception {
        // Clearing the low bit rounds each side down to even, which half-resolution chroma needs,
        // e.g. 301x201 becomes 300x200.
        int width = decoder.getWidth() & ~1, height = decoder.getHeight() & ~1;
        MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // Four bits per pixel, e.g. 300x200 gives 240000 bit/s.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
        // A nominal rate only; the timestamps below set each frame's real duration.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        MediaCodec codec = MediaCodec.createEncoderByType(MIME);
        MediaMuxer muxer = new MediaMuxer(outputFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        boolean muxing = false;
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int frames = decoder.getFrameCount(), frame = 0, track = -1;
            long ptsUs = 0;
            boolean inputDone = false;
            while (true) {
                // Once end-of-stream is queued no input buffer is requested; the loop keeps
                // draining output.
                int in = inputDone ? -1 : codec.dequeueInputBuffer(TIMEOUT_US);
                // After the last frame, the next free input buffer carries end-of-stream with no
                // data.
                if (in >= 0 && frame == frames) {
                    codec.queueInputBuffer(in, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputDone = true;
                } else if (in >= 0) {
                    byte[] yuv = toNv12(decoder.getNextFrame(), width, height);
                    ByteBuffer buffer = codec.getInputBuffer(in);
                    buffer.clear();
                    buffer.put(yuv);
                    codec.queueInputBuffer(in, 0, yuv.length, ptsUs, 0);
                    // The next timestamp adds this frame's delay in microseconds, e.g. delays of
                    // 100 ms give pts 0, 100000 and 200000.
                    ptsUs += decoder.getNextDelay() * 1000L;
                    decoder.advance();
                    frame++;
                }
                int out = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The muxer needs the track format, which the codec reports before the first
                    // data buffer, so it is started here.
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                    muxing = true;
                } else if (out >= 0) {
                    // Codec-config data already reaches the muxer through the output format, so it
                    // is not written as a sample.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) info.size = 0;
                    if (info.size > 0 && muxing) {
                        ByteBuffer buffer = codec.getOutputBuffer(out);
                        buffer.position(info.offset);
                        // Limits the buffer to this sample's bytes before writing.
                        buffer.limit(info.offset + info.size);
                        muxer.writeSampleData(track, buffer, info);
                    }
                    codec.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                }
            }
        } finally {
            codec.stop();
            codec.release();
            // Stopping a muxer that never started would throw, so stop is tied to the muxing flag.
            if (muxing) muxer.stop();
            muxer.release();
        }
    }

    /** ARGB pixels to NV12: the Y plane, then interleaved U and V at half resolution. */
    static byte[] toNv12(Bitmap bitmap, int width, int height) {
        int[] argb = new int[width * height];
        // Reads only the even-cropped area, with the stride equal to the cropped width.
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        // Y plane plus a quarter-size plane for each chroma channel, e.g. 4x2 gives 8 + 4 = 12
        // bytes.
        byte[] yuv = new byte[width * height * 3 / 2];
        int uv = width * height;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int c = argb[j * width + i];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                // Integer BT.601 limited-range luma, with +128 rounding before the shift by 8.
                yuv[j * width + i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Each 2x2 block takes U and V from its top-left pixel only; there is no
                // averaging.
                if (j % 2 == 0 && i % 2 == 0) {
                    yuv[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }
}
