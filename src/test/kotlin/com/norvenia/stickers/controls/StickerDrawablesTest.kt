/*
 * Checks two sticker drawables of the sticker controls under Robolectric with native graphics, so
 * that drawing fills real bitmap pixels. The first test draws a text sticker through a matrix that
 * scales the unit square to 400×400 pixels, and its inverse. It then sends the sticker's saved
 * Bundle through a Parcel and checks what the rebuilt sticker holds. The second test loads a blue
 * PNG into an image sticker, puts it on a CollageView, and draws the view. It then drives a long
 * press and a drag with touch events, and checks the sticker's Y rotation during the drag and
 * after release.
 */
package com.norvenia.stickers.controls

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.norvenia.photolab.community.waitFor
import com.norvenia.photolab.fragments.ToolbarFragment
import com.norvenia.photolab.utils.ResultImageLoader
import com.norvenia.stickers.models.TextStyle
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StickerDrawablesTest {

    /**
     * A getter, so each use reads the Robolectric application that is current when it runs.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Counts the pixels that exactly match color in the columns x0 until x1, over all rows;
     * count(RED, 200, 400) looks only at the right half of a 400-pixel-wide bitmap.
     */
    private fun Bitmap.count(color: Int, x0: Int = 0, x1: Int = width) =
        (x0 until x1).sumOf { x -> (0 until height).count { y -> getPixel(x, y) == color } }

    @Test
    fun textStickerDrawsItsTextAndSurvivesItsBundle() {
        // The leading and trailing spaces and the empty line are there for the restore check
        // below, which expects the text "Hi\nthere".
        val sticker = TextStickerDrawable(context, " Hi \n\n there ", TextStyle(Color.RED, 0, 0, 1.2f))
        sticker.setTypefaceId("Caviar Dreams")
        // The rect is in unit coordinates; after the 400× scale it spans x 200..360 and y 40..200.
        sticker.setRect(0.5f, 0.1f, 0.9f, 0.5f)
        val canvas = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        sticker.draw(Canvas(canvas), Matrix().apply { setScale(400f, 400f) }, Matrix().apply { setScale(1 / 400f, 1 / 400f) })

        assertTrue(canvas.count(Color.RED, 200, 400) > 100)
        // No red may appear left of column 180, which leaves 20 pixels between the checked columns
        // and the rect's left edge at 200.
        assertEquals(0, canvas.count(Color.RED, 0, 180))

        // Rewinding to position 0 is needed, because readBundle starts where writing stopped.
        val parcel = Parcel.obtain().apply { writeBundle(sticker.saveState()); setDataPosition(0) }
        val copy = TextStickerDrawable(context, parcel.readBundle(javaClass.classLoader)!!)
        assertEquals("Hi\nthere", copy.text)
        assertEquals(Color.RED, copy.color)
        assertEquals("Caviar Dreams", copy.typefaceId)
        assertEquals(1.2f, copy.style.lineSpacingMultiplier)
        assertEquals(Color.RED, copy.style.textColor)
    }

    @Test
    fun imageStickerLoadsDrawsAndSnapsAfterA3dDrag() {
        val file = File(context.cacheDir, "sticker.png")
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
            .compress(Bitmap.CompressFormat.PNG, 100, file.outputStream())
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = ToolbarFragment()
        // commitNow attaches the fragment at once, before ResultImageLoader is built on it.
        activity.supportFragmentManager.beginTransaction().add(fragment, "result").commitNow()
        val view = CollageView(activity)
        activity.setContentView(view, ViewGroup.LayoutParams(400, 400))
        // Lays the view out explicitly, so it is 400×400 before it draws and takes touches.
        view.layout(0, 0, 400, 400)
        val sticker = ImageStickerDrawable(activity, Bundle().apply { putParcelable("image_uri", Uri.fromFile(file)) },
            ResultImageLoader(fragment, view, null))
        // Blocks until the loader has set the bitmap; adding the sticker earlier would draw
        // nothing blue.
        waitFor("the sticker's bitmap") { sticker.bitmap != null }
        view.addSticker(sticker)

        val drawn = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(drawn))
        // More than 10000 of the 160000 pixels must be blue.
        assertTrue(drawn.count(Color.BLUE) > 10000)

        // long press on the sticker, then a drag of 4/9 of its width turns it to 80 degrees
        val down = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200f, 200f, 0))
        // Idling the main looper for a second lets the long-press delay pass, which turns on
        // rotating.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(sticker.rotating)
        // The move lands 88.9 px right of the down point (200 × 4 / 9).
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 1100, MotionEvent.ACTION_MOVE, 200f + 200f * 4 / 9, 200f, 0))
        assertEquals(80f, sticker.rotationY, 0.5f)
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 1200, MotionEvent.ACTION_UP, 200f + 200f * 4 / 9, 200f, 0))
        // Idling after the release lets the sticker move from 80 to its resting angle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        assertEquals(65f, sticker.rotationY, 0.01f)
    }
}
