package com.norvenia.stickers.frames;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.norvenia.stickers.utils.DisplayDimension;

/**
 * Draws a Frame: a border of its colour around the image. Its intrinsic size is the base sticker
 * size, the padding is the border. A non-identity transformMatrix makes the sticker draw the frame
 * live, over its target rect, instead of baking it into its cache.
 */
public class FrameDrawable {
    public final Frame frame;
    public Matrix transformMatrix;
    public final RectF targetRect = new RectF();
    public float angle;
    private final RectF padding;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FrameDrawable(Context context, Frame frame) {
        this.frame = frame;
        float w = frame.widthDp * context.getResources().getDisplayMetrics().density;
        padding = new RectF(w, w, w, w);
        paint.setColor(frame.color);
        paint.setStyle(Paint.Style.STROKE);
    }

    public static FrameDrawable create(Context context, Frame frame, boolean transformed) {
        FrameDrawable drawable = new FrameDrawable(context, frame);
        if (transformed) drawable.transformMatrix = new Matrix();
        return drawable;
    }

    public int getIntrinsicWidth() {
        return DisplayDimension.BASE_SIZE;
    }

    public int getIntrinsicHeight() {
        return DisplayDimension.BASE_SIZE;
    }

    public RectF getPadding() {
        return padding;
    }

    /** The border around rect, in the rect's units. */
    public void drawInto(Canvas canvas, RectF rect) {
        paint.setStrokeWidth(padding.left * 2);
        canvas.drawRect(rect, paint);
    }

    public void setTargetRect(RectF rect) {
        targetRect.set(rect);
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public void drawFrame(Canvas canvas, Matrix matrix, Matrix canvasMatrix, PointF center) {
        paint.setStrokeWidth(padding.left * 2 * center.x);
        canvas.drawRect(targetRect, paint);
    }
}
