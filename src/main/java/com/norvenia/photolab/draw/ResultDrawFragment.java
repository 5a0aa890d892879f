/*
 * Builds a short MP4 of a divider sweeping across the original image and leaving the result behind
 * it, from the two image uris in the arguments. render() reads the arguments on the calling
 * thread, then a worker thread decodes both bitmaps and hands a Transition to EncodeAndMux, which
 * writes the file. Transition draws each frame into one reused bitmap and posts a progress
 * percentage from advance(). renderState starts at PROCESS with 0, ends as OK with the file uri,
 * and becomes ERROR if loading or encoding throws.
 */
package com.norvenia.photolab.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;

import com.norvenia.photolab.exceptions.CouldNotOpenImageException;
import com.norvenia.photolab.livedata.StatedData;
import com.norvenia.stickers.gif.EncodeAndMux;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;
import java.io.InputStream;

/**
 * A result drawn over its original (args "before" and "after"): the before/after transition, a
 * divider sweeping across the original and leaving the result behind it. render() draws it into
 * an MP4 file in the background; renderState tells its progress, then the file's uri or the error.
 */
public class ResultDrawFragment extends Fragment {

    public static final String TAG = UtilsCommon.getTag(ResultDrawFragment.class.getSimpleName());
    public static final String ARG_BEFORE = "before";
    public static final String ARG_AFTER = "after";
    private static final int FRAMES = 30;
    private static final int FRAME_DELAY_MS = 66;
    private static final int MAX_SIDE = 480;

    /**
     * Set with setValue on the calling thread at start, then with postValue from the worker and
     * from Transition.advance(), so observers get updates on the main thread.
     */
    public final MutableLiveData<StatedData<String>> renderState = new MutableLiveData<>();
    private boolean rendering;

    public static Bundle createArgs(Uri before, Uri after) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_BEFORE, before);
        args.putParcelable(ARG_AFTER, after);
        return args;
    }

    /** Starts the render once. */
    public void render() {
        // The flag is never cleared, so one fragment instance renders at most once, even after an
        // error.
        if (rendering) return;
        rendering = true;
        // The worker thread uses the application context, which outlives the fragment.
        Context context = requireContext().getApplicationContext();
        Uri before = requireArguments().getParcelable(ARG_BEFORE);
        Uri after = requireArguments().getParcelable(ARG_AFTER);
        // A timestamped name gives each render its own file in the cache dir.
        File out = new File(context.getCacheDir(), "transition_" + System.currentTimeMillis() + ".mp4");
        // setValue only works on the main thread, so render() must be called there.
        renderState.setValue(new StatedData<>(StatedData.State.PROCESS, null, null, 0, null));
        new Thread(() -> {
            try {
                // Both images are decoded here on the worker thread; a load failure throws before
                // encoding starts.
                new EncodeAndMux().encode(new Transition(load(context, before), load(context, after)), out.getPath());
                renderState.postValue(new StatedData<>(StatedData.State.OK, Uri.fromFile(out).toString(), null, 100, null));
            } catch (Throwable e) {
                // Catching Throwable also reports an OutOfMemoryError from decoding or drawing as
                // ERROR rather than ending the thread silently.
                renderState.postValue(new StatedData<>(StatedData.State.ERROR, null, e, null, null));
            }
        }, TAG).start();
    }

    /**
     * A null uri, a stream that fails to open, or a decode that returns null all end in
     * CouldNotOpenImageException; the underlying exception is dropped.
     */
    private static Bitmap load(Context context, Uri uri) throws Exception {
        Bitmap bitmap = null;
        if (uri != null) {
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception ignored) {
            }
        }
        if (bitmap == null) throw new CouldNotOpenImageException();
        return bitmap;
    }

    /** Frame i shows the result left of a divider at i / (FRAMES - 1) of the width, the original right of it. */
    private class Transition implements EncodeAndMux.Frames {
        private final Bitmap before, after, frame;
        private final Canvas canvas;
        private int index;

        Transition(Bitmap before, Bitmap after) {
            // Only shrinks, never enlarges. Example: a 1920x1080 result gives scale 480/1920 =
            // 0.25, so 480x270; a 300x200 result keeps scale 1.
            float scale = Math.min(1f, (float) MAX_SIDE / Math.max(after.getWidth(), after.getHeight()));
            // "& ~1" rounds down to an even size, as 4:2:0 video frames need; e.g. 361 becomes
            // 360. The floor of 2 keeps a 1-pixel side from becoming 0.
            int width = Math.max(2, Math.round(after.getWidth() * scale) & ~1);
            int height = Math.max(2, Math.round(after.getHeight() * scale) & ~1);
            // The original is stretched to the result's size, so the two line up pixel for pixel
            // even if their aspect ratios differ.
            this.before = Bitmap.createScaledBitmap(before, width, height, true);
            this.after = Bitmap.createScaledBitmap(after, width, height, true);
            // One frame bitmap is reused, so getNextFrame returns the same object each time and
            // the encoder must use it before asking for the next.
            frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(frame);
        }

        public int getWidth() { return frame.getWidth(); }

        public int getHeight() { return frame.getHeight(); }

        public int getFrameCount() { return FRAMES; }

        public Bitmap getNextFrame() {
            // Integer math. Index 0 gives x = 0 (all original), and index FRAMES-1 = 29 gives the
            // full width (all result). With width 480 and index 15, x = 7200/29 = 248.
            int x = frame.getWidth() * index / (FRAMES - 1);
            // The whole original is drawn first; the clip then limits the result to the area left
            // of x.
            canvas.drawBitmap(before, 0, 0, null);
            canvas.save();
            canvas.clipRect(0, 0, x, frame.getHeight());
            canvas.drawBitmap(after, 0, 0, null);
            canvas.restore();
            return frame;
        }

        public int getNextDelay() { return FRAME_DELAY_MS; }

        public void advance() {
            index++;
            // Percent is index*100/FRAMES, so after 15 frames it is 50, and after the 30th it is
            // 100.
            renderState.postValue(new StatedData<>(StatedData.State.PROCESS, null, null, index * 100 / FRAMES, null));
        }
    }
}
