/*
 * Keeps a list of stickers and draws them, in list order, through one shared scale matrix that
 * maps sticker units to pixels. onTouchEvent passes each event to the pinch and long-press
 * detectors, then uses the raw actions. A down event picks the turn handle or the sticker to
 * focus, a move shifts or turns the focused sticker by the finger delta in sticker units, and an
 * up event calls snap. updateMatrix rebuilds the matrix whenever the size or zoom changes.
 */
package com.norvenia.stickers.controls;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;

/**
 * Holds and draws stickers over a picture. Sticker units are fractions of the view's shorter side
 * (times the zoom). A tap focuses the sticker under it; dragging moves the focused sticker, or
 * turns it when the drag starts on its rotate handle; a long press puts an image sticker into 3-D
 * rotation. A released turn snaps (createSnapAnimator). Pinching zooms the view.
 */
public class StickersImageView extends View {
    public interface OnZoomChangeListener {
        void onZoomChanged(float zoom);
    }

    /**
     * List order is drawing order: the last sticker is drawn on top, so findSticker searches from
     * the end.
     */
    public final ArrayList<StickerDrawable> stickers = new ArrayList<>();
    public StickerDrawable focusedSticker;
    public Uri imageUri;
    public OnZoomChangeListener zoomChangeListener;
    /**
     * onScale keeps this between 1 and 4.
     */
    public float zoom = 1f;
    public final Matrix matrix = new Matrix();
    /**
     * Holds the inverse scale; onTouchEvent reads the pixel scale back from it to turn finger
     * pixels into sticker units.
     */
    public final Matrix rotationScaleMatrix = new Matrix();
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaleGestures;
    private boolean turning;
    /**
     * The previous finger position in pixels; each move is measured from it.
     */
    private float lastX, lastY;

    public StickersImageView(Context context) {
        this(context, null);
    }

    public StickersImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                // Only an image sticker can go into 3-D rotation; on other stickers a long press
                // does nothing.
                if (focusedSticker instanceof ImageStickerDrawable) {
                    ((ImageStickerDrawable) focusedSticker).rotating = true;
                    invalidate();
                }
            }
        });
        scaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The scale factor multiplies the zoom and the result is clamped, e.g. zoom 3.5
                // times factor 1.5 gives 5.25, which is stored as 4.
                zoom = Math.max(1f, Math.min(4f, zoom * detector.getScaleFactor()));
                updateMatrix();
                if (zoomChangeListener != null) zoomChangeListener.onZoomChanged(zoom);
                return true;
            }
        });
    }

    public StickerDrawable getFocusedSticker() {
        return focusedSticker;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public void addSticker(StickerDrawable sticker) {
        stickers.add(sticker);
        // Lets the sticker redraw this view by itself, for example while an animation runs.
        sticker.invalidateCallback = this::invalidate;
        onStickerChanged(sticker, true);
    }

    /** A sticker changed; a focused one becomes the focused sticker. */
    public void onStickerChanged(StickerDrawable sticker, boolean focus) {
        if (focus) setFocusedSticker(sticker);
        invalidate();
    }

    public void setFocusedSticker(StickerDrawable sticker) {
        // Clearing the old flag first keeps at most one sticker marked selected.
        if (focusedSticker != null) focusedSticker.selected = false;
        focusedSticker = sticker;
        if (sticker != null) sticker.selected = true;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    private void updateMatrix() {
        // One unit is the shorter side times the zoom, e.g. 1080x1920 at zoom 2 gives 2160 px. The
        // floor of 1 keeps 1/scale finite before layout, when both sides are 0.
        float scale = Math.max(1, Math.min(getWidth(), getHeight())) * zoom;
        matrix.setScale(scale, scale);
        rotationScaleMatrix.setScale(1 / scale, 1 / scale);
        // Every sticker is marked changed because its pixel size changes with the scale.
        for (StickerDrawable sticker : stickers) sticker.markChanged(2);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (StickerDrawable sticker : stickers) {
            sticker.draw(canvas, matrix, rotationScaleMatrix);
            // The focused sticker's controls are drawn right after it, so stickers later in the
            // list draw over them.
            if (sticker == focusedSticker) sticker.drawControls(canvas, matrix, rotationScaleMatrix, true, true);
        }
    }

    /** The topmost sticker under the point (in pixels). */
    public StickerDrawable findSticker(float x, float y) {
        for (int i = stickers.size() - 1; i >= 0; i--) {
            StickerDrawable sticker = stickers.get(i);
            Matrix m = new Matrix();
            // Rotating about the rect's centre and then scaling maps the sticker's unrotated rect
            // to its pixels on screen.
            m.setRotate(sticker.angle, sticker.rect.centerX(), sticker.rect.centerY());
            m.postConcat(matrix);
            // Inverting the matrix maps the touch point back into the sticker's unrotated units,
            // where a plain contains test works.
            m.invert(m);
            float[] p = {x, y};
            m.mapPoints(p);
            if (sticker.rect.contains(p[0], p[1])) return sticker;
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detectors see every event first, so pinches and long presses are caught alongside
        // the drag code below.
        scaleGestures.onTouchEvent(ev);
        gestures.onTouchEvent(ev);
        // Recovers the pixel scale from updateMatrix, e.g. 1/(1/1080) = 1080, so a 54 px drag
        // becomes dx = 0.05.
        float scale = 1 / rotationScaleMatrix.mapRadius(1f);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                turning = false;
                if (focusedSticker != null) {
                    float[] c = focusedSticker.getCorners(matrix);
                    // A touch within 24 dp of the second corner point from getCorners (the rotate
                    // handle) starts a turn; otherwise focus moves.
                    turning = Math.hypot(ev.getX() - c[2], ev.getY() - c[3]) < 24 * getResources().getDisplayMetrics().density;
                }
                // A touch on empty space focuses null, which clears the selection.
                if (!turning) setFocusedSticker(findSticker(ev.getX(), ev.getY()));
                break;
            case MotionEvent.ACTION_MOVE:
                StickerDrawable sticker = focusedSticker;
                // Moves with two or more fingers are left to the pinch detector.
                if (sticker == null || ev.getPointerCount() > 1) break;
                float dx = (ev.getX() - lastX) / scale, dy = (ev.getY() - lastY) / scale;
                boolean rotating3d = sticker instanceof ImageStickerDrawable && ((ImageStickerDrawable) sticker).rotating;
                // The drag moves the rect unless the sticker is turning or in 3-D rotation and
                // onDragRotate returns true.
                if (!((turning || rotating3d) && sticker.onDragRotate(dx, dy, ev, matrix))) {
                    RectF r = sticker.rect;
                    sticker.setRect(r.left + dx, r.top + dy, r.right + dx, r.bottom + dy);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (focusedSticker != null) snap(focusedSticker);
                turning = false;
                break;
        }
        // When the first finger lifts, the position is taken from the second one, so the next move
        // is measured from a finger that is still down.
        int i = ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP && ev.getActionIndex() == 0 ? 1 : 0;
        lastX = ev.getX(i);
        lastY = ev.getY(i);
        return true;
    }

    private void snap(final StickerDrawable sticker) {
        boolean rotating3d = sticker instanceof ImageStickerDrawable && ((ImageStickerDrawable) sticker).rotating;
        // Only a released turn or 3-D rotation snaps; a plain move ends as it is.
        if (!turning && !rotating3d) return;
        ValueAnimator animator = sticker.createSnapAnimator();
        // The 3-D flag is cleared once the animator exists, even when it is null.
        if (sticker instanceof ImageStickerDrawable) ((ImageStickerDrawable) sticker).rotating = false;
        if (animator == null) return;
        animator.addUpdateListener(a -> invalidate());
        animator.start();
    }
}
