package com.norvenia.stickers.controls;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;

import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.utils.IAsyncImageLoader;

/**
 * A sticker on a StickersImageView. Its rect and angle are in view units (0..1 of the view's
 * shorter side); the view's matrix maps them to pixels and rotationScaleMatrix maps pixels back.
 * In bitmap mode onDraw gets a canvas in sticker units, rotated by angle about the rect's centre;
 * otherwise the screen canvas. changes are consumed by each draw, dirtyFlags by the cache.
 */
public abstract class StickerDrawable {
    public static final float SNAP_DEGREES = 5f;

    public static boolean shadowEnabled = true;
    public static final Paint sBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    public static int sBorderColor = Color.WHITE;
    public static float sShadowRadius = 6f;
    public static float sShadowOffset = 2f;
    public static int sShadowColor = 0x80000000;
    public static boolean sDrawCropShadow = false;
    public static boolean sDrawImageShadow = true;
    public static Drawable sRotateIcon;

    public final Context context;
    public final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public boolean bitmapMode = true;
    public boolean drawFromBitmap = true;
    public float angle;
    public final RectF rect = new RectF(0.25f, 0.25f, 0.75f, 0.75f);
    public final RectF bounds = new RectF(rect);
    public final RectF innerBounds = new RectF(rect);
    public final PointF scalePoint = new PointF(1f, 1f);
    public int changes = Integer.MAX_VALUE;
    public int dirtyFlags = Integer.MAX_VALUE;
    public int flags;
    public float ratio = -1;
    public boolean ready;
    public boolean selected;
    public float maxBitmapArea = 1024 * 1024;
    public int maxPixels = 1024 * 1024;
    public Clip clip;
    /** Told when the sticker needs a redraw (the view holding it). */
    public Runnable invalidateCallback;

    public StickerDrawable(Context context) {
        this.context = context;
    }

    public StickerDrawable(Context context, Bundle state) {
        this(context);
        float[] r = state.getFloatArray("rect");
        if (r != null) setRect(r[0], r[1], r[2], r[3]);
        angle = state.getFloat("angle", 0f);
    }

    public abstract StickerKind getKind();

    /** Draws the sticker on a canvas already set up by draw. */
    public void onDraw(Canvas canvas, Matrix matrix, Matrix rotationScaleMatrix, PointF center) {
    }

    /** Reads the px-to-unit scale from rotationScaleMatrix into scalePoint. */
    public PointF mapTransform(Matrix matrix, Matrix rotationScaleMatrix) {
        float[] v = new float[9];
        rotationScaleMatrix.getValues(v);
        scalePoint.set(Math.abs(v[Matrix.MSCALE_X]), Math.abs(v[Matrix.MSCALE_Y]));
        return scalePoint;
    }

    public void draw(Canvas canvas, Matrix matrix, Matrix rotationScaleMatrix) {
        PointF center = mapTransform(matrix, rotationScaleMatrix);
        int save = canvas.save();
        if (bitmapMode) {
            canvas.concat(matrix);
            canvas.rotate(angle, rect.centerX(), rect.centerY());
        }
        draw(canvas, matrix, rotationScaleMatrix, center);
        canvas.restoreToCount(save);
        ready = true;
    }

    public void draw(Canvas canvas, Matrix matrix, Matrix rotationScaleMatrix, PointF center) {
        onDraw(canvas, matrix, rotationScaleMatrix, center);
        changes = 0;
    }

    /** The outline and, for the focused sticker, the rotate handle at the top right corner. */
    public void drawControls(Canvas canvas, Matrix matrix, Matrix canvasMatrix, boolean drawBorder, boolean showActionButtons) {
        float[] corners = getCorners(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(sBorderColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        if (shadowEnabled) paint.setShadowLayer(sShadowRadius, 0, sShadowOffset, sShadowColor);
        if (drawBorder) {
            Path path = new Path();
            path.moveTo(corners[0], corners[1]);
            for (int i = 2; i < 8; i += 2) path.lineTo(corners[i], corners[i + 1]);
            path.close();
            canvas.drawPath(path, paint);
        }
        if (showActionButtons) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(corners[2], corners[3], 12f, paint);
        }
    }

    /** The rect's corners on screen, clockwise from the top left. */
    public float[] getCorners(Matrix matrix) {
        float[] pts = {rect.left, rect.top, rect.right, rect.top, rect.right, rect.bottom, rect.left, rect.bottom};
        Matrix m = new Matrix();
        m.setRotate(angle, rect.centerX(), rect.centerY());
        m.postConcat(matrix);
        m.mapPoints(pts);
        return pts;
    }

    /** Turns the sticker as the drag (dx, dy in sticker units) moves around its centre. */
    public boolean onDragRotate(float dx, float dy, MotionEvent ev, Matrix matrix) {
        if (ev == null) return false;
        float[] p = {ev.getX(), ev.getY()};
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        inverse.mapPoints(p);
        double before = Math.atan2(p[1] - dy - rect.centerY(), p[0] - dx - rect.centerX());
        double after = Math.atan2(p[1] - rect.centerY(), p[0] - rect.centerX());
        angle = (float) ((angle + Math.toDegrees(after - before)) % 360 + 360) % 360;
        markChanged(1);
        return true;
    }

    /** Snaps the angle to the nearest quarter turn within SNAP_DEGREES; null when it is off. */
    public ValueAnimator createSnapAnimator() {
        float target = Math.round(angle / 90f) * 90f;
        if (Math.abs(target - angle) > SNAP_DEGREES || target == angle) return null;
        ValueAnimator animator = ValueAnimator.ofFloat(angle, target);
        animator.addUpdateListener(a -> {
            angle = (Float) a.getAnimatedValue() % 360;
            refreshLayout();
        });
        return animator;
    }

    public void markChanged(int flag) {
        changes |= flag;
    }

    public boolean isChanged(int flag) {
        return (changes & flag) != 0;
    }

    public void markDirty(int flag) {
        dirtyFlags |= flag;
    }

    public boolean isDirty(int flag) {
        return (dirtyFlags & flag) != 0;
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public void setRect(float left, float top, float right, float bottom) {
        boolean resized = rect.width() != right - left || rect.height() != bottom - top;
        rect.set(left, top, right, bottom);
        bounds.set(rect);
        innerBounds.set(rect);
        markChanged(resized ? 3 : 1);
        if (resized) markDirty(2);
    }

    public void setRect(RectF r, boolean refresh) {
        setRect(r.left, r.top, r.right, r.bottom);
        if (refresh) refreshLayout();
    }

    public RectF getStickerRect() {
        return rect;
    }

    /** Keeps the centre and the area, and takes the width / height ratio. */
    public void setRatio(float ratio) {
        this.ratio = ratio;
        float area = rect.width() * rect.height();
        float h = (float) Math.sqrt(area / ratio) / 2f;
        float w = h * ratio;
        setRect(rect.centerX() - w, rect.centerY() - h, rect.centerX() + w, rect.centerY() + h);
    }

    public void refreshLayout() {
        markChanged(4);
        if (invalidateCallback != null) invalidateCallback.run();
    }

    public Bundle toBundle() {
        Bundle state = new Bundle();
        state.putSerializable(StickerKind.EXTRA, getKind());
        state.putFloatArray("rect", new float[]{rect.left, rect.top, rect.right, rect.bottom});
        state.putFloat("angle", angle);
        return state;
    }

    public Bundle saveState() {
        return toBundle();
    }

    public float getScaleStepX() {
        return 0.02f;
    }

    public float getScaleStepY() {
        return 0.02f;
    }

    public float getMaxScale() {
        return 0.95f;
    }

    public float getScaleLimit() {
        return 0.95f;
    }

    public float getMinScaleStep() {
        return 0.06f;
    }

    public float getDefaultRatio() {
        return 0.06f;
    }

    public void reset() {
        resetState(true);
    }

    /** Back to no rotation, on the centre of the view. */
    public void resetState(boolean refresh) {
        angle = 0;
        float w = rect.width() / 2f, h = rect.height() / 2f;
        setRect(0.5f - w, 0.5f - h, 0.5f + w, 0.5f + h);
        if (refresh) refreshLayout();
    }

    public void setImageLoader(IAsyncImageLoader imageLoader) {
    }

    public boolean hasClip() {
        return clip != null;
    }

    public boolean isSelected() {
        return selected;
    }

    /** A clip path over the sticker (in sticker units) with its edge shadow and blur. */
    public static class Clip {
        public final Path path;
        public final ClipParams params;

        public Clip(Path path, ClipParams params) {
            this.path = path;
            this.params = params;
        }

        public ClipParams getClipParams() {
            return params;
        }

        /** Draws the clip's path, or the given one, through the matrix. */
        public void drawClip(Canvas canvas, Paint paint, Path other, Matrix matrix) {
            Path dst = new Path();
            (other != null ? other : path).transform(matrix, dst);
            canvas.drawPath(dst, paint);
        }
    }

    public static class ClipParams {
        public final float inShadow;
        public final float blurSize;

        public ClipParams(float inShadow, float blurSize) {
            this.inShadow = inShadow;
            this.blurSize = blurSize;
        }

        public float getInShadow() {
            return inShadow;
        }

        public float getBlurSize() {
            return blurSize;
        }
    }
}
