/*
 * Draws a multi-line text sticker, either directly onto the target canvas or through an offscreen
 * bitmap when the canvas is hardware accelerated or the style requires it. Text is split into
 * trimmed, non-empty lines. Layout measures each line with the paint, sizes the text to the
 * sticker's mapped rectangle, and builds one straight path per line for the style to draw glyphs
 * along. Each frame, the four-argument draw chooses between a full layout, a relayout, a bitmap
 * re-render or only a rebound, using change flags, layoutDirty and how far the matrix moved since
 * lastMatrix. Text, color, typeface id and style round-trip through a Bundle.
 */
package com.norvenia.stickers.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.models.TextStyle;
import com.norvenia.stickers.utils.AssetTypefaceManager;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.UtilsCommon;

public class TextStickerDrawable extends StickerDrawable {
    public static final String TAG = UtilsCommon.getTag(TextStickerDrawable.class.getSimpleName());

    public static final StickerKind KIND = StickerKind.Text;

    /**
     * Paint used both to measure and to draw the text. It stays null until initPaint runs, so code
     * that may run earlier checks it for null.
     */
    public TextPaint paint;
    public TextStyle style = TextStyle.getDefaultTextStyle();
    /**
     * After setText, holds at least one trimmed, non-empty line, and every per-line array below
     * has this length.
     */
    public String[] lines;
    public int color = Color.WHITE;
    /**
     * Extra space around the text as reported by the style; renderBitmap multiplies it by
     * scaleFactor, so it is in bitmap pixels after a render.
     */
    public RectF padding = new RectF();
    public String typefaceId = "INVALID_TYPEFACE_ID";
    public Path textPath = new Path();
    /**
     * Scratch buffers for comparing lastMatrix with the incoming matrix, kept as fields so draw
     * does not allocate them each frame.
     */
    public float[] matrixValuesA = new float[9];
    public float[] matrixValuesB = new float[9];
    /**
     * Sticker rect mapped through the current matrix, possibly shrunk by limitBounds; line paths
     * are built relative to its top-left corner.
     */
    public final RectF scaledBounds = new RectF();
    public final Matrix bitmapMatrix = new Matrix();
    public final RectF bitmapSourceRect = new RectF(0, 0, 0, 0);
    /**
     * Per-glyph advances for each line, filled in layoutLines and read only when letters are drawn
     * one by one.
     */
    public float[][] charWidths;
    public Path[] linePaths;
    public float[] lineOffsets;
    public RectF[] lineBounds;
    /**
     * Matrix used for the last layout; null until the first draw, which forces a full layout.
     */
    public Matrix lastMatrix;
    public Bitmap bitmap;
    /**
     * Bitmap width without the extra room added for a negative first-line offset;
     * updateBitmapBounds reads this instead of the bitmap's real width.
     */
    public int bitmapWidth;
    /**
     * Set by text or typeface changes, so the next draw runs the full layout branch.
     */
    public boolean layoutDirty = false;
    public boolean needsRedraw = false;
    public Paint.Align textAlign = Paint.Align.CENTER;
    /**
     * Once set, draw applies this size before measuring, and the scale steps shrink to a tiny
     * value.
     */
    public Float minTextSize;
    public float scaleFactor = 1f;
    public Matrix rotationMatrix = new Matrix();
    public RectF backgroundRect = new RectF();
    /**
     * Set when restoring from a Bundle, so the first full layout stretches the measured box to the
     * saved rect width.
     */
    public boolean fitOnNextDraw = false;

    /**
     * The order matters: setText must run before the style stylizes the sticker so that lines
     * exist. updateBounds runs while paint is still null, so padding is computed with a text size
     * of 0 until the first render.
     */
    public TextStickerDrawable(Context context, String text, TextStyle style) {
        super(context);

        setText(text, "");
        this.style = style;
        this.style.stylize(this);
        updateBounds();
        needsRedraw = true;

        initPaint();
    }

    /**
     * Resets both bitmap flags and rebuilds the paint from basePaint at 14dp, for example 28px at
     * density 2, with the current color and typeface.
     */
    public final void initPaint() {
        bitmapMode = false;
        drawFromBitmap = false;

        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        paint = new TextPaint(basePaint);
        float textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, metrics);
        paint.setTextSize(textSizePx);
        paint.setColor(color);
        if (paint != null) {
            Typeface typeface = AssetTypefaceManager.getTypeface(context, typefaceId);
            paint.setTypeface(typeface);
        }
    }

    /**
     * Padding depends on scalePoint, so it is recomputed after the base class applies the
     * transform.
     */
    @Override
    public PointF mapTransform(Matrix matrix, Matrix rotationScaleMatrix) {
        PointF point = super.mapTransform(matrix, rotationScaleMatrix);

        updateBounds();

        return point;
    }

    /**
     * Maps rect through m into scaledBounds and, if the longer side exceeds limit, shrinks the box
     * evenly about its center. Example: 400x200 with limit 300 gives scale 0.75, insets of 50 and
     * 25, and a centered 300x150 box. A limit of 0 only maps.
     */
    public final void limitBounds(Matrix m, float limit) {
        m.mapRect(scaledBounds, rect);
        if (limit > 0) {
            float width = scaledBounds.width();
            float height = scaledBounds.height();
            float longerSide = Math.max(width, height);
            if (longerSide > limit) {
                double scale = limit / longerSide;
                float insetX = (float) ((width - width * scale) / 2.0);
                float insetY = (float) ((height - height * scale) / 2.0);
                scaledBounds.left += insetX;
                scaledBounds.right -= insetX;
                scaledBounds.top += insetY;
                scaledBounds.bottom -= insetY;
            }
        }
    }

    @Override
    public float getScaleStepX() {
        // Text with a fixed minimum size effectively disables stepwise scaling.
        return minTextSize != null ? 1e-06F : 0.02F;
    }

    @Override
    public float getScaleStepY() {
        return minTextSize != null ? 1e-06F : 0.02F;
    }

    /**
     * Joins the lines with "\n"; a single line is returned as is.
     */
    public String getText() {
        if (lines.length == 1) return lines[0];
        int textLen = 0;
        for (String line : lines) {
            textLen += line.length();
        }
        if (textLen <= 0) {
            throw new IllegalStateException("Invalid text string!");
        }
        // Capacity is one newline between each pair of lines plus all characters.
        StringBuilder text = new StringBuilder(lines.length - 1 + textLen);
        for (int i = 0; i < lines.length - 1; i++) {
            text.append(lines[i]).append("\n");
        }
        text.append(lines[lines.length - 1]);
        return text.toString();
    }

    /**
     * Falls back to defText when text has no non-blank line, and throws if neither has one.
     * Per-line arrays are reallocated only when the line count changes; lineBounds and charWidths
     * entries are created lazily in layoutLines.
     */
    public void setText(String text, String defText) {
        String[] l = splitLines(text);
        if (l == null) {
            l = splitLines(defText);
            if (l == null) throw new IllegalArgumentException("Empty text!");
        }
        lines = l;
        if (linePaths == null || linePaths.length != l.length) {
            linePaths = new Path[l.length];
            for (int i = 0; i < l.length; i++) {
                linePaths[i] = new Path();
            }
        }
        if (lineOffsets == null || lineOffsets.length != l.length) {
            lineOffsets = new float[l.length];
        }
        if (lineBounds == null || lineBounds.length != l.length) {
            lineBounds = new RectF[l.length];
        }
        if (charWidths == null || charWidths.length != l.length) {
            charWidths = new float[l.length][];
        }

        layoutDirty = true;
    }

    /**
     * Normalizes, splits on "\n" and trims each line in place. Empty lines are dropped, so " a
     * \n\n b" gives ["a", "b"]. Returns null when nothing is left.
     */
    public static String[] splitLines(String text) {
        text = UtilsCommon.normalizeText(text);
        final String[] lines = text.split("\n");

        int lineCount = 0;
        for (int i = 0, linesLength = lines.length; i < linesLength; i++) {
            final String line = lines[i] = lines[i].trim();
            if (line.length() > 0) {
                lineCount++;
            }
        }
        if (lineCount <= 0) return null;
        // Reuses the split array when no line was dropped, so the copy loop then writes each line
        // back onto itself.
        final String[] result = (lineCount == lines.length) ? lines : new String[lineCount];
        for (int n = 0, i = 0, linesLength = lines.length; i < linesLength; i++) {
            final String line = lines[i];
            if (line.length() > 0) {
                result[n] = line;
                n++;
            }
        }
        return result;
    }

    /**
     * Stores the color even before paint exists; initPaint picks it up later.
     */
    public void setTextColor(int color) {
        this.color = color;
        needsRedraw = true;
        if (paint != null) {
            paint.setColor(color);
        }
    }

    /**
     * Packed ARGB colors cycled through, one per non-space letter, for letter-by-letter text.
     */
    public static final int[] PALETTE = new int[]{
            -1, -6842473, -16777216, -267590, -343204, -881912, -3400426, -5492686,
            -444072, -1616500, -280157, -1256260, -2579598, -11851238, -7648683, -10868908,
            -6529893, -9747798, -16566940, -15575416, -12684094, -2954758, -12034716, -6374990,
            -10435651, -16731989, -14967675, -15092853, -9457024, -12869547, -5581701, -2168902,
    };

    public final void applyTextEffects() {
        // The shadow layer is always cleared first, so turning shadows off takes effect on the
        // next draw.
        paint.clearShadowLayer();
        if (!StickerDrawable.shadowEnabled) {
            return;
        }

        paint.getTextSize();
        paint.getTextSize();
        if (drawFromBitmap) {
            final double rotation = Math.toRadians(angle);
            Math.cos(rotation);
            Math.sin(rotation);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void draw(
            Canvas canvas, Matrix matrix,
            Matrix rotationScaleMatrix) {
        // Records this frame's mode in both flags before delegating; layoutLines reads
        // drawFromBitmap to decide whether to rotate the line paths.
        drawFromBitmap = bitmapMode =
                shouldDrawFromBitmap(canvas);

        super.draw(canvas, matrix, rotationScaleMatrix);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void draw(
            Canvas canvas, Matrix matrix,
            Matrix rotationScaleMatrix, PointF rotationScaleCenter) {
        final boolean useBitmap = shouldDrawFromBitmap(canvas);

        // True when bitmap mode starts with no bitmap yet, or when direct mode starts while a
        // bitmap still exists.
        if (useBitmap == (this.bitmap == null)) {
            // recalculate on switching between bitmap and direct drawing
            markChanged(Integer.MAX_VALUE);
            applyTextEffects();
        }

        // In bitmap mode, the text is capped to the shorter canvas side, for example 1080 on a
        // 1080x1920 canvas; 0 disables the cap.
        final float limit = useBitmap ? Math.min(canvas.getWidth(), canvas.getHeight()) : 0.0f;

        // Incremental path: used only after a completed layout, and only when no text or typeface
        // change is pending. Flag 2 forces a relayout.
        if (!layoutDirty && lastMatrix != null) {
            boolean relayout = isChanged(2);
            if (!relayout &&
                    !lastMatrix.equals(matrix) && matrix != null) {
                lastMatrix.getValues(matrixValuesA);
                matrix.getValues(matrixValuesB);
                // Relative scale change measured against the smaller scale: going from 1.0 to 1.5
                // gives 0.5, which keeps the bitmap, while 1.0 to 2.0 gives 1.0, which exceeds
                // 0.70 and re-renders.
                float scaleChange = Math.abs(matrixValuesA[Matrix.MSCALE_X] - matrixValuesB[Matrix.MSCALE_X]) / Math.min(Math.abs(matrixValuesA[Matrix.MSCALE_X]), Math.abs(matrixValuesB[Matrix.MSCALE_X]));
                if (useBitmap) {
                    // translation alone does not need a new bitmap
                    relayout = scaleChange > 0.70f;
                } else {
                    // Direct drawing builds its paths in screen coordinates, so any noticeable
                    // translation or scale change needs new paths.
                    float dx = Math.abs(matrixValuesA[Matrix.MTRANS_X] - matrixValuesB[Matrix.MTRANS_X]);
                    float dy = Math.abs(matrixValuesA[Matrix.MTRANS_Y] - matrixValuesB[Matrix.MTRANS_Y]);
                    relayout = dy + dx + scaleChange > 0.0001;
                }
            }

            // Bitmap mode refits, lays out, renders and remaps the bitmap; direct mode only refits
            // and rebuilds the paths. lastMatrix then becomes the reference for the next
            // comparison.
            if (relayout) {
                if (useBitmap) {
                    fitTextSize(matrix, limit);
                    layoutLines(matrix, limit);
                    renderBitmap();
                    updateBitmapBounds();
                } else {
                    fitTextSize(matrix, 0.0f);
                    layoutLines(matrix, 0.0f);
                }
                lastMatrix.set(matrix);
            } else if (useBitmap) {
                // A pending redraw or flag 4 re-renders the bitmap at the current size, while flag
                // 5 only remaps the existing bitmap onto rect.
                if (needsRedraw || isChanged(4)) {
                    applyTextEffects();
                    renderBitmap();
                    updateBitmapBounds();
                }
                if (isChanged(5)) {
                    updateBitmapBounds();
                }
            } else if (isChanged(4)) {
                // Without a matrix change, flag 4 rebuilds the paths and flag 1 only recomputes
                // scaledBounds.
                layoutLines(matrix, 0.0f);
            } else if (isChanged(1)) {
                limitBounds(matrix, 0.0f);
            }
        } else {
            // Full layout, run on the first draw or after text or typeface changes; the text is
            // sized to the current matrix before it is measured.
            if (lastMatrix == null) {
                lastMatrix = new Matrix(matrix);
                fitTextSize(matrix, 0.0f);
            } else {
                lastMatrix.set(matrix);
                if (isChanged(2)) {
                    fitTextSize(matrix, 0.0f);
                }
            }

            if (minTextSize != null) {
                paint.setTextSize(minTextSize);
            }

            // The text box is measured at the current paint size, mapped by the rotation-scale
            // matrix, then recentered on the current rect center.
            RectF box = new RectF();
            measureText(box);

            rotationScaleMatrix.mapRect(box);

            float fitScale = 1f;
            if (fitOnNextDraw) {
                // Example: a rect 300 wide and a box 150 wide give fitScale 2, so both box sides
                // double.
                fitScale = rect.width() / box.width();
                fitOnNextDraw = false;
            }

            float width = box.width() * fitScale / 2f;
            float height = box.height() * fitScale / 2f;
            float x = rect.centerX();
            float y = rect.centerY();
            box.left = x - width;
            box.top = y - height;
            box.right = x + width;
            box.bottom = y + height;

            layoutDirty = false;

            setRect(box, true);

            // With the new rect in place, the text is fitted and laid out again, this time
            // honoring the bitmap limit.
            fitTextSize(matrix, limit);
            layoutLines(matrix, limit);
            if (useBitmap) {
                renderBitmap();
                updateBitmapBounds();
            }
        }

        // Change flags only ever apply to the frame that saw them.
        changes = 0;
        if (useBitmap) {
            canvas.drawBitmap(this.bitmap, bitmapMatrix, basePaint);
        } else {
            // Leaving bitmap mode frees the bitmap, which also lets the check at the top detect
            // the next switch back.
            if (this.bitmap != null && !this.bitmap.isRecycled()) {
                this.bitmap.recycle();
                this.bitmap = null;
            }

            canvas.save();
            // Line paths are relative to scaledBounds, so the canvas is moved to its corner and
            // the background is drawn at the origin with the same size.
            canvas.translate(scaledBounds.left, scaledBounds.top);

            backgroundRect.set(scaledBounds);
            backgroundRect.offsetTo(0, 0);
            style.drawBackground(canvas, backgroundRect, angle, paint, scalePoint);

            drawLines(canvas, (int) angle);

            canvas.restore();
        }
    }

    /**
     * Bitmap drawing is used on hardware-accelerated canvases, or whenever the style requests it.
     */
    public final boolean shouldDrawFromBitmap(Canvas canvas) {
        return style.forceDrawFromBitmap() || canvas.isHardwareAccelerated();
    }

    /**
     * Builds one straight path per line in scaledBounds-local coordinates. Line starts follow
     * textAlign, baselines are spaced by font height times the style multiplier, and in direct
     * mode the segments are rotated about the sticker center.
     */
    public final void layoutLines(Matrix matrix, float limit) {
        limitBounds(matrix, limit);

        // The first point is the rect center mapped to the screen; offset.x is that center
        // relative to scaledBounds, and offset.y accumulates the baselines.
        final float[] pointerCoords = new float[]{rect.centerX(), rect.centerY(), 0f, 0f};
        matrix.mapPoints(pointerCoords, 0, pointerCoords, 0, 2);
        final PointF offset = new PointF(pointerCoords[0] - scaledBounds.left, 0f);
        Matrix rotationM = null;
        // Bitmap rendering draws at angle 0, so rotation is applied to the paths only when drawing
        // directly.
        if (!drawFromBitmap && angle != 0) {
            rotationMatrix.reset();
            rotationM = rotationMatrix;
            rotationM.postRotate(angle, offset.x, pointerCoords[1] - scaledBounds.top);
        }

        final Paint.FontMetrics fm = new Paint.FontMetrics();
        paint.getFontMetrics(fm);
        final float fontHeight = fm.descent - fm.ascent;
        final float lineSpacingMult = style.getLineSpacingMultiplier();
        final int linesCount = lines.length;
        // Float.MIN_VALUE marks that no line has been measured yet.
        float left = Float.MIN_VALUE;
        float width = Float.MIN_VALUE;
        for (int i = 0; i < linesCount; i++) {
            if (lineBounds[i] == null) lineBounds[i] = new RectF();
            measureLine(lines[i], lineBounds[i]);
            if (left == Float.MIN_VALUE || width == Float.MIN_VALUE) {
                left = lineBounds[i].left;
                width = lineBounds[i].right;
            } else {
                // Example: first line left 2 and right 100 gives left 2 and width 100; a second
                // line with left 5 and right 120 gives width max(100, 120 − 3) = 117 and left 5.
                width = Math.max(width, lineBounds[i].right - Math.max(0, lineBounds[i].left - left));
                left = Math.max(left, lineBounds[i].left);
            }

            // The advances array is reused when it is long enough, and refilled for each layout.
            if (charWidths[i] == null || charWidths[i].length < lines[i].length()) {
                charWidths[i] = new float[lines[i].length()];
            }
            paint.getTextWidths(lines[i], charWidths[i]);
        }
        for (int i = 0; i < linesCount; i++) {
            final RectF bounds = lineBounds[i];
            final float lineWidth = bounds.width();
            final float lineHeight = bounds.height();

            // Shifts the text along its path so the glyph's left bearing lands at padding.left.
            lineOffsets[i] = -bounds.left + padding.left;

            // The first baseline sits at the ink height above the bottom, so bounds top −20 and
            // bottom 5 give y 20. Each later line adds fontHeight times the multiplier, for
            // example 20 + 30 × 1.2 = 56.
            pointerCoords[1] = offset.y += i > 0 ? fontHeight * lineSpacingMult : lineHeight - bounds.bottom;
            pointerCoords[3] = pointerCoords[1];

            final float paddedWidth = padding.right + lineWidth + padding.left;
            switch (textAlign) {
                case LEFT:
                    pointerCoords[0] = 0;
                    pointerCoords[2] = pointerCoords[0] + paddedWidth;
                    break;
                case RIGHT:
                    pointerCoords[2] = width - padding.right;
                    pointerCoords[0] = pointerCoords[2] - paddedWidth;
                    break;
                case CENTER:
                default:
                    // Centers the line in the leftover width: width 117, left 5 and lineWidth 80
                    // give a start of 16, less padding.left.
                    pointerCoords[0] = Math.max(0, (width - left - lineWidth) / 2f) - padding.left;
                    pointerCoords[2] = pointerCoords[0] + paddedWidth;
                    break;
            }

            if (rotationM != null) {
                rotationM.mapPoints(pointerCoords);
                // Nudging coincident coordinates keeps the slope division below from dividing by
                // zero.
                if (pointerCoords[0] == pointerCoords[2]) {
                    pointerCoords[2] += 0.0001f;
                }
                if (pointerCoords[1] == pointerCoords[3]) {
                    pointerCoords[3] += 0.0001f;
                }
                // stretch the rotated segment to the full line width, keeping its slope
                float rotatedEndX = pointerCoords[2];
                if (rotatedEndX > pointerCoords[0]) {
                    pointerCoords[2] = pointerCoords[0] + paddedWidth;
                } else {
                    pointerCoords[2] = pointerCoords[0] - paddedWidth;
                }
                // Keeps the rotated slope while stretching along x. Example at 45°: (0,0)–(100,0)
                // rotates to (0,0)–(70.7,70.7); with paddedWidth 100 the end becomes (100,100).
                pointerCoords[3] = (pointerCoords[2] - pointerCoords[0]) * (pointerCoords[3] - pointerCoords[1])
                        / (rotatedEndX - pointerCoords[0]) + pointerCoords[1];

                if (pointerCoords[0] == pointerCoords[2]) {
                    pointerCoords[2] += 0.0001f;
                }
                if (pointerCoords[1] == pointerCoords[3]) {
                    pointerCoords[3] += 0.0001f;
                }
            }

            linePaths[i].reset();
            linePaths[i].moveTo(pointerCoords[0], pointerCoords[1]);
            linePaths[i].lineTo(pointerCoords[2], pointerCoords[3]);
        }
    }

    /**
     * Maps the bitmap without its padding and extra right-hand room onto rect, so the padding lies
     * outside rect.
     */
    public final void updateBitmapBounds() {
        bitmapSourceRect.set(padding.left, padding.top, bitmapWidth - padding.right, bitmap.getHeight() - padding.bottom);
        bitmapMatrix.setRectToRect(bitmapSourceRect, rect, Matrix.ScaleToFit.FILL);
    }

    /**
     * Scales the text size by the ratio of the target width to the measured width. Example: size
     * 40, measured width 200 and mapped rect width 300 give 60. With limit 1080 and a mapped
     * 2000x1000 box, the target is 1080, giving 216. The result is capped at 10 times
     * DisplayDimension.size.
     */
    public final void fitTextSize(Matrix matrix, float limit) {
        RectF rectF = new RectF();
        measureText(rectF);
        final float initBWidth = rectF.width();
        final float initBHeight = rectF.height();
        // Degenerate measurements leave the size unchanged.
        if (initBWidth <= 0 || initBHeight <= 0) return;

        matrix.mapRect(rectF, rect);
        final float scaledBWidth = rectF.width();
        final float scaledBHeight = rectF.height();
        if (scaledBWidth <= 0 || scaledBHeight <= 0) return;

        float fitSize;
        if (limit > 0 && (scaledBWidth > limit || scaledBHeight > limit)) {
            fitSize = (float) ((double) scaledBWidth * (limit / Math.max(scaledBWidth, scaledBHeight)));
        } else {
            fitSize = scaledBWidth;
        }
        final float textSize = paint.getTextSize();

        float tSize = textSize / initBWidth * fitSize;
        float maxSize = 10 * DisplayDimension.size;
        tSize = Math.min(tSize, maxSize);
        // With flag 4, the first fitted size becomes the fixed minimum used by later full layouts.
        if (hasFlag(4) && minTextSize == null) {
            minTextSize = tSize;
        }
        paint.setTextSize(tSize);
        applyTextEffects();
    }

    /**
     * Renders the unrotated text and background into a reusable ARGB_8888 bitmap, clearing
     * needsRedraw.
     */
    public final void renderBitmap() {
        RectF box = new RectF();
        measureText(box);
        float area = box.width() * box.height();

        // Keeps the bitmap within maxBitmapArea: a 4,000,000 px² box with a 1,000,000 limit gives
        // scale 0.5, while smaller boxes keep 1.
        scaleFactor = (float) Math.sqrt(Math.min(1, maxBitmapArea / area));
        // Padding is rebuilt before scaling, so the multiplication below does not compound across
        // renders.
        updateBounds();

        padding.left *= scaleFactor;
        padding.top *= scaleFactor;
        padding.right *= scaleFactor;
        padding.bottom *= scaleFactor;

        int w = (int) Math.ceil(box.width() * scaleFactor + padding.left + padding.right);
        int h = (int) Math.ceil(box.height() * scaleFactor + padding.top + padding.bottom);
        bitmapWidth = w;
        // extra room for a line that starts left of the text bounds
        int fullWidth = w + (int) Math.max(0f, -lineOffsets[0]);

        Bitmap bitmap = this.bitmap;
        // The existing bitmap is reused and erased only when its size matches exactly; otherwise
        // it is recycled and recreated.
        if (bitmap != null && !bitmap.isRecycled() && (bitmap.getWidth() != fullWidth || bitmap.getHeight() != h)) {
            bitmap.recycle();
            bitmap = null;
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.eraseColor(0);
        } else {
            bitmap = Bitmap.createBitmap(fullWidth, h, Bitmap.Config.ARGB_8888);
            Log.i(TAG, "Text Bitmap created in size " + fullWidth + " x " + h);
        }
        this.bitmap = bitmap;

        Canvas canvas = new Canvas(this.bitmap);
        // The canvas is scaled, so glyphs draw at paint size and shrink into the bitmap; the
        // background rect is therefore given in unscaled units.
        canvas.scale(scaleFactor, scaleFactor);
        canvas.translate(padding.left, padding.top);

        backgroundRect.set(0, 0, bitmapWidth / scaleFactor
                - padding.left
                - padding.right, this.bitmap.getHeight() / scaleFactor - padding.top - padding.bottom);
        style.drawBackground(canvas, backgroundRect, 0, paint, scalePoint);

        drawLines(canvas, 0);

        needsRedraw = false;
    }

    public final void drawLines(Canvas canvas, int angle) {
        final int linesCount = lines.length;
        // The style may draw each line in several stages, and every stage draws all lines.
        final int stages = style.getDrawTextStepsCount();
        for (int stageNum = 0; stageNum < stages; stageNum++) {
            int textColor = color;
            // RGB 0x012345 marks text drawn letter by letter in palette colors
            boolean rainbow = (textColor & 0x00FFFFFF) == 0x00012345;
            // keep the alpha of the text color, take RGB from the palette
            textColor |= 0x00FFFFFF;
            // The palette index carries across lines and skips spaces, so colors continue rather
            // than restart on each line.
            int paletteIndex = 0;
            for (int lineNum = 0; lineNum < linesCount; lineNum++) {
                if (rainbow) {
                    int savedColor = paint.getColor();
                    float offset = 0.0f;
                    for (int i = 0; i < lines[lineNum].length(); i++) {
                        // Each letter starts after the sum of the advances of the letters before
                        // it on that line.
                        offset += (i == 0) ? 0 : charWidths[lineNum][i - 1];
                        String letter = lines[lineNum].substring(i, i + 1);
                        paint.setColor(textColor & PALETTE[paletteIndex % PALETTE.length]);
                        style.drawTextOnPath(canvas,
                                letter,
                                linePaths[lineNum],
                                lineOffsets[lineNum] + offset, 0,
                                paint, scalePoint,
                                typefaceId, angle, stageNum);
                        if (!" ".equals(letter)) {
                            paletteIndex++;
                        }
                    }
                    paint.setColor(savedColor);
                } else {
                    style.drawTextOnPath(canvas, lines[lineNum],
                            linePaths[lineNum],
                            lineOffsets[lineNum], 0, paint, scalePoint,
                            typefaceId, angle, stageNum);
                }
            }
        }
    }

    /**
     * Tight ink bounds of the line's glyph outline, with the baseline at y 0; an outline with no
     * area falls back to a 10x10 box.
     */
    public RectF measureLine(String text, RectF bounds) {
        textPath.reset();
        {
            paint.getTextPath(text, 0, text.length(), 0, 0, textPath);
            textPath.computeBounds(bounds, true);
            if (bounds.width() == 0 || bounds.height() == 0) {
                bounds.set(0, 0, 10, 10);
            }
        }
        return bounds;
    }

    /**
     * For one line, returns its tight bounds and baseline 0. For several lines, takes the left and
     * right of the widest line and computes the height from font metrics. Example: ascent −30,
     * descent 8, first top −25 and last bottom 6 give baseline 7; two lines then give height 2 ×
     * 38 − 7 = 69.
     */
    public float measureText(RectF bounds) {
        float baseLine = 0f;
        measureLine(lines[0], bounds);
        if (lines.length > 1) {
            Paint.FontMetrics fm = new Paint.FontMetrics();
            paint.getFontMetrics(fm);

            float left = bounds.left;
            float right = bounds.right;
            float textHeight = fm.descent - fm.ascent;
            float topOffset = -fm.ascent;

            topOffset += bounds.top;

            float maxWidth = bounds.width();
            for (int i = 1, linesCount = lines.length; i < linesCount; i++) {
                measureLine(lines[i], bounds);

                final float lineWidth = bounds.width();
                if (lineWidth > maxWidth) {
                    maxWidth = lineWidth;
                    left = bounds.left;
                    right = bounds.right;
                }
            }

            topOffset += fm.descent - bounds.bottom;
            baseLine = topOffset;
            bounds.left = left;
            bounds.right = right;
            bounds.top = 0f;
            bounds.bottom = lines.length * textHeight - topOffset;
        }
        return baseLine;
    }

    public final void setTypefaceId(String typefaceId) {
        // Setting the same id is a no-op; an unknown id is logged and replaced by a fixed fallback
        // id.
        if (TextUtils.equals(this.typefaceId, typefaceId)) return;

        if (!AssetTypefaceManager.getTypefaces(context).containsKey(typefaceId)) {
            Throwable e = new IllegalArgumentException("Invalid typeface id=" + typefaceId + "!");
            AnalyticsUtils.logException(e, null);
            e.printStackTrace();
            typefaceId = "Caviar Dreams";
        }

        this.typefaceId = typefaceId;
        if (paint != null) {
            Typeface typeface = AssetTypefaceManager.getTypeface(context, typefaceId);
            paint.setTypeface(typeface);
        }

        // A new typeface changes all glyph metrics, so the next draw runs the full layout.
        layoutDirty = true;
    }

    public final void updateBounds() {
        // Padding is cleared before the style fills it from scalePoint and the current text size,
        // or 0 when there is no paint yet.
        padding.setEmpty();
        style.correctBounds(padding, scalePoint, paint != null ? paint.getTextSize() : 0.0f);
    }

    @Override
    public StickerKind getKind() {
        return KIND;
    }

    @Override
    public Bundle saveState() {
        // These keys must match those read by the Bundle constructor below.
        Bundle state = super.saveState();

        state.putString("text", getText());
        state.putInt("text_color", color);
        state.putString("assets_typeface_id", typefaceId);
        state.putParcelable("text_style", style);

        return state;
    }

    /**
     * Rebuilds a sticker from saveState output, throwing IllegalArgumentException, named after the
     * key, for a wrong kind or a mistyped value. Color and typeface are stored before the paint
     * exists; initPaint applies both last.
     */
    public TextStickerDrawable(Context context, Bundle state) {
        super(context, state);

        final Object kind = state.get(StickerKind.EXTRA);
        if (!(kind instanceof StickerKind)) {
            throw new IllegalArgumentException(StickerKind.EXTRA);
        }
        if (!KIND.equals(kind)) {
            throw new IllegalArgumentException("Illegal sticker kind!");
        }

        Object textObj = state.get("text");
        if (!(textObj instanceof String)) throw new IllegalArgumentException("text");
        setText((String) textObj, "");

        Object colorObj = state.get("text_color");
        if (!(colorObj instanceof Integer)) throw new IllegalArgumentException("text_color");
        setTextColor((Integer) colorObj);

        Object typefaceId = state.get("assets_typeface_id");
        if (!(typefaceId instanceof String)) throw new IllegalArgumentException("assets_typeface_id");
        setTypefaceId((String) typefaceId);

        Object textStyle = state.get("text_style");
        if (!(textStyle instanceof TextStyle)) throw new IllegalArgumentException("text_style");
        style = (TextStyle) textStyle;

        fitOnNextDraw = true;

        initPaint();
    }
}
