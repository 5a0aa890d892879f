/*
 * Not part of the app: the sticker library's example, a caller doing its part under Robolectric
 * (entered the way Phone does) with the local server's sticker host. It starts SticksCollection for
 * a result with an occupied count, lets it sync and list the sticker groups, taps two stickers of
 * the free group and applies, draws the returned stickers and a TextStickerDrawable of the command
 * line's text on a CollageView, writes that picture to a PNG file, makes a small GIF of it and
 * converts that to MP4 with GifToMp4Converter, printing what comes back at each step.
 *
 * Run: java -cp <test class path> localserver.StickersExample [text]
 */
package localserver;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.stickers.R;
import com.norvenia.stickers.activity.SticksCollection;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.ImageStickerDrawable;
import com.norvenia.stickers.controls.TextStickerDrawable;
import com.norvenia.stickers.fragments.StickersFragment;
import com.norvenia.stickers.gif.GifToMp4Converter;
import com.norvenia.stickers.models.StickersGroup;
import com.norvenia.stickers.models.TextStyle;
import com.norvenia.stickers.utils.UriHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class StickersExample {

    public static void main(String[] args) throws Exception {
        System.setProperty("example.text", args.length > 0 ? String.join(" ", args) : "Stickers");
        Result result = new JUnitCore().run(StickersExample.class);
        for (Failure failure : result.getFailures()) failure.getException().printStackTrace();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        LocalServer server = LocalServer.start(0);
        System.setProperty(LocalServer.PROPERTY, server.url());
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

        // the picker, for a result: 4 stickers are on the caller's picture already
        caller.startActivityForResult(new Intent(caller, SticksCollection.class).putExtra("EXTRA_OCCUPIED_COUNT", 4), 1);
        SticksCollection picker = Robolectric.buildActivity(SticksCollection.class,
                shadowOf(caller).getNextStartedActivityForResult().intent).setup().get();
        StickersFragment fragment = (StickersFragment) picker.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        await(() -> fragment.groups.size() == 2 && fragment.groups.get(0).isLoaded());
        for (StickersGroup group : fragment.groups) {
            System.out.println("Group " + group.groupName + (group.paid ? " (paid)" : "") + ": " + group.uris.size() + " stickers");
        }
        tap(picker.findViewById(R.id.groups_list), 0);
        tap(picker.findViewById(R.id.stickers_list), 0);
        tap(picker.findViewById(R.id.stickers_list), 1);
        picker.toolbar.getMenu().findItem(R.id.button_apply).getActionView().performClick();
        List<Uri> uris = shadowOf(picker).getResultIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        for (Uri uri : uris) System.out.println("Picked " + uri);

        // the picked stickers side by side (from the library's cache) and the text below them
        CollageView view = new CollageView(caller);
        caller.setContentView(view, new ViewGroup.LayoutParams(400, 400));
        view.layout(0, 0, 400, 400);
        for (int i = 0; i < uris.size(); i++) {
            Bundle data = new Bundle();
            data.putParcelable("image_uri", uris.get(i));
            data.putFloatArray("rect", new float[]{0.05f + 0.5f * i, 0.05f, 0.45f + 0.5f * i, 0.45f});
            view.addSticker(new ImageStickerDrawable(caller, data, (uri, owner, loaded) -> loaded.onBitmapLoaded(uri,
                    BitmapFactory.decodeFile(UriHelper.getCacheFile(caller, uri).getPath()))));
        }
        TextStickerDrawable text = new TextStickerDrawable(caller, System.getProperty("example.text"),
                new TextStyle(Color.BLACK, 0, 0, 1f));
        text.setRect(0.1f, 0.55f, 0.9f, 0.9f);
        view.addSticker(text);
        view.setFocusedSticker(null);
        Bitmap picture = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        view.draw(new Canvas(picture));
        File png = new File("target/stickers-example.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture " + png.getAbsolutePath() + ", " + png.length() + " bytes");

        // the device's H.264 encoder: Robolectric's codec passes each frame through (as the GIF test does)
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(32 * 32 * 3 / 2, 32 * 32 * 3 / 2, (input, output) -> output.put(input)));
        Bitmap small = Bitmap.createScaledBitmap(picture, 32, 32, true);
        BufferedImage frame = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 32; y++) for (int x = 0; x < 32; x++) frame.setRGB(x, y, small.getPixel(x, y));
        File gif = new File("target/stickers-example.gif");
        ImageIO.write(frame, "gif", gif);
        File mp4 = new File("target/stickers-example.mp4");
        new GifToMp4Converter().convertGifToMp4(caller, Uri.fromFile(gif), mp4.getPath());
        System.out.println("MP4 " + mp4.getAbsolutePath() + ", " + mp4.length() + " bytes");
        server.close();
    }

    /** A user's tap on the list's item. */
    private static void tap(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread run until the condition holds while other threads work. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
