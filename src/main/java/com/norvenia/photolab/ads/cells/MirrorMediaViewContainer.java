/*
 * Hosts an ad MediaView inside a frame and paints a bitmap behind it to fill the space the media
 * does not cover. Callers pass the bitmap through setBitmapBlur and the media size through
 * setImageSize. Those setters and onSizeChanged all lead into updateLayout, which sizes the
 * MediaView to the media's aspect ratio and fills three drawing matrices. onDraw then paints the
 * bitmap once per matrix, before the children, so the MediaView sits on top. hasImage links the
 * two steps: onDraw paints only after updateLayout has built the matrices for the current bitmap.
 */
package com.norvenia.photolab.ads.cells;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.google.android.gms.ads.nativead.MediaView;
import com.norvenia.stickers.utils.UtilsCommon;

public class MirrorMediaViewContainer extends FrameLayout {
    public static final String TAG = UtilsCommon.getTag(MirrorMediaViewContainer.class.getSimpleName());

    /**
     * Lower bound of 121 dp for whichever MediaView side is derived from the aspect ratio rather
     * than copied from the container.
     */
    public int minSize;
    /**
     * In the mirrored layout, imageMatrix and firstMirrorMatrix place flipped copies on the two
     * outer sides and secondMirrorMatrix places the unflipped copy between them; in the
     * center-crop layout all three hold the same transform.
     */
    public Matrix imageMatrix;
    public Matrix firstMirrorMatrix;
    public Matrix secondMirrorMatrix;
    public MediaView mediaView;
    public double viewRatio;
    public double imageRatio;

    public Bitmap blurBitmap;

    public int imageWidth;
    public int imageHeight;

    /**
     * Scratch rectangles reused across updateLayout calls instead of being allocated each time.
     */
    public RectF srcRect = new RectF();
    public RectF dstRect = new RectF();

    public boolean hasImage;

    public MirrorMediaViewContainer(Context context) {
        super(context);
        minSize = UtilsCommon.dpToPx(121);
        imageMatrix = new Matrix();
        firstMirrorMatrix = new Matrix();
        secondMirrorMatrix = new Matrix();
        setupViews();
    }

    public MirrorMediaViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        minSize = UtilsCommon.dpToPx(121);
        imageMatrix = new Matrix();
        firstMirrorMatrix = new Matrix();
        secondMirrorMatrix = new Matrix();
        setupViews();
    }

    public MirrorMediaViewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        minSize = UtilsCommon.dpToPx(121);
        imageMatrix = new Matrix();
        firstMirrorMatrix = new Matrix();
        secondMirrorMatrix = new Matrix();
        setupViews();
    }

    /**
     * Reads mediaView's layout params, so setupViews must already have run, as every constructor
     * ensures.
     */
    public final void updateLayout() {

        LayoutParams params = (LayoutParams) mediaView.getLayoutParams();

        if (getHeight() > 0 && getWidth() > 0 && imageWidth > 0 && imageHeight > 0) {
            viewRatio = (double) getMeasuredWidth() / (double) getMeasuredHeight();
            imageRatio = (double) imageWidth / (double) imageHeight;

            // Bitmap proportions differ from the image: just center-crop the bitmap
            if (blurBitmap == null || Math.abs(((float) blurBitmap.getWidth()) / (float) blurBitmap.getHeight() - imageRatio) > 0.2) {

                if (blurBitmap != null) {
                    float scaleX;
                    float scaleY;
                    int currentWidth = blurBitmap.getWidth();
                    int currentHeight = blurBitmap.getHeight();
                    int wM = getWidth();
                    int hM = getHeight();
                    float dx = 0;
                    float dy = 0;
                    // Scales by the larger of the two fit factors so the bitmap covers the whole
                    // view. For example, a 200x100 bitmap in a 100x100 view gives 200*100 >
                    // 100*100, so the scale is 1 and dx = (100 - 200) / 2 = -50, cropping 50 px
                    // from each side.
                    if (currentWidth * hM > wM * currentHeight) {
                        scaleX = (float) hM / (float) currentHeight;
                        scaleY = scaleX;
                        dx = (wM - currentWidth * scaleX) * 0.5f;
                    } else {
                        scaleX = (float) wM / (float) currentWidth;
                        scaleY = scaleX;
                        dy = (hM - currentHeight * scaleY) * 0.5f;
                    }
                    imageMatrix.setScale(scaleX, scaleY);
                    imageMatrix.postTranslate(Math.round(dx), Math.round(dy));
                    // All three matrices get the same transform, so onDraw paints the same cropped
                    // bitmap three times.
                    firstMirrorMatrix.set(imageMatrix);
                    secondMirrorMatrix.set(imageMatrix);
                    hasImage = true;
                }
            } else {
                // The media is wider than the view, so the MediaView spans the full width and the
                // bitmap is stacked vertically.
                if (imageRatio > viewRatio) {
                    if (blurBitmap != null) {
                        int currentWidth = blurBitmap.getWidth();
                        int currentHeight = blurBitmap.getHeight();
                        int wM = getWidth();
                        int hM = getHeight();
                        // Example for a 300x400 view and a ratio of 1.5: targetHeight is 200, so
                        // ceil+1 = 201 and floor-1 = 199. The upper copy is offset by (400 - 199)
                        // / 2 - 199 = -98.5, so it spans -98.5 to 102.5 and topTop is 102.5.
                        float targetHeight = (float) (wM / imageRatio);
                        int targetHeightCeil = (int) Math.ceil(targetHeight) + 1;
                        int targetHeightFloor = (int) Math.floor(targetHeight) - 1;
                        srcRect.set(0, 0, currentWidth, currentHeight);
                        dstRect.set(0, 0, wM, targetHeightCeil);
                        dstRect.offset(0, (hM - targetHeightFloor) / 2f - targetHeightFloor);

                        float topTop = dstRect.bottom;
                        imageMatrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);
                        // preScale works in bitmap coordinates, so the bitmap is flipped upside
                        // down about its own center before being mapped, which makes the upper
                        // copy a mirror of the middle one.
                        imageMatrix.preScale(1, -1, 0, currentHeight / 2f);

                        dstRect.set(0, 0, wM, targetHeightCeil);
                        // With the same numbers, the lower copy starts at 100.5 + 199 = 299.5, so
                        // topBottom is 299.5.
                        dstRect.offset(0, (hM - targetHeightFloor) / 2f + targetHeightFloor);

                        float topBottom = dstRect.top;

                        firstMirrorMatrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);
                        firstMirrorMatrix.preScale(1, -1, 0, currentHeight / 2f);

                        // The unflipped copy fills exactly the gap between the mirrors, 102.5 to
                        // 299.5 in the example. FILL stretches it without keeping its proportions.
                        dstRect.set(0, topTop, wM, topBottom);

                        secondMirrorMatrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);
                        hasImage = true;
                    }
                } else {
                    if (blurBitmap != null) {
                        int currentWidth = blurBitmap.getWidth();
                        int currentHeight = blurBitmap.getHeight();
                        int wM = getWidth();
                        int hM = getHeight();

                        // Same construction along the x axis for media as tall as or taller than
                        // the view: flipped copies go left and right, and the unflipped copy fills
                        // the gap between leftRight and leftLeft.
                        float targetWidth = (float) (hM * imageRatio);
                        int targetWidthCeil = (int) Math.ceil(targetWidth) + 1;
                        int targetWidthFloor = (int) Math.floor(targetWidth) - 1;
                        srcRect.set(0, 0, currentWidth, currentHeight);
                        dstRect.set(0, 0, targetWidthCeil, hM);
                        dstRect.offset((wM - targetWidthFloor) / 2f - targetWidthFloor, 0);

                        float leftRight = dstRect.right;
                        imageMatrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);

                        imageMatrix.preScale(-1, 1, currentWidth / 2f, 0);

                        dstRect.set(0, 0, targetWidthCeil, hM);
                        dstRect.offset((wM - targetWidthFloor) / 2f + targetWidthFloor, 0);

                        float leftLeft = dstRect.left;

                        firstMirrorMatrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);
                        firstMirrorMatrix.preScale(-1, 1, currentWidth / 2f, 0);

                        dstRect.set(leftRight, 0, leftLeft, hM);
                        secondMirrorMatrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);
                        hasImage = true;
                    }
                }
            }

            // The side the media fills is copied from the container, and the other side is derived
            // from imageRatio but never below minSize. For example, a 300 px wide view with ratio
            // 1.5 gives a 300x200 MediaView, while ratio 4 gives a height of max(121 dp, 75).
            if (imageRatio > viewRatio) {
                params.width = getMeasuredWidth();
                params.height = Math.max(minSize, (int) Math.ceil(params.width / imageRatio));
            } else {
                params.height = getMeasuredHeight();
                params.width = Math.max(minSize, (int) Math.ceil(params.height * imageRatio));
            }

            getWidth();
            getHeight();

            mediaView.setLayoutParams(params);
            // Measures the MediaView at exactly the new size right away, so its measured size
            // matches params before the next layout pass.
            mediaView.measure(MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY));
            mediaView.setLayoutParams(params);

        } else {
            getWidth();
            getHeight();
            hasImage = false;
            params.height = -1;
            params.width = -1;
            mediaView.setLayoutParams(params);
        }
    }

    public final void setupViews() {
        // ViewGroups skip onDraw by default; without this call the bitmap copies would never be
        // painted.
        setWillNotDraw(false);

        MediaView mediaView = new MediaView(getContext());
        this.mediaView = mediaView;
        // Gravity.CENTER keeps the MediaView centered once updateLayout shrinks one of its sides.
        addView(mediaView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public MediaView getMediaView() {
        return mediaView;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Painting a recycled bitmap throws, so that case is skipped. Children are drawn after
        // onDraw, so the MediaView covers the three copies.
        if (blurBitmap != null && !blurBitmap.isRecycled() && hasImage) {
            canvas.drawBitmap(blurBitmap, secondMirrorMatrix, null);
            canvas.drawBitmap(blurBitmap, imageMatrix, null);
            canvas.drawBitmap(blurBitmap, firstMirrorMatrix, null);
        }
        super.onDraw(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The layout depends on the view's size, so every resize rebuilds the matrices and the
        // MediaView size.
        updateLayout();
    }

    public void setBitmapBlur(Bitmap bitmap) {
        this.blurBitmap = bitmap;
        // Clears hasImage so a new bitmap is not drawn with matrices built for the previous one;
        // updateLayout sets it again once the matrices are rebuilt.
        hasImage = false;
        updateLayout();
        invalidate();
    }

    public void setImageSize(int width, int height) {
        // Only a changed size triggers relayout and redraw, so repeating the same values does
        // nothing.
        if (imageWidth != width || imageHeight != height) {
            imageWidth = width;
            imageHeight = height;
            updateLayout();
            invalidate();
        }
    }

    public void setImageSizeUndefined() {
        // Zero sizes send updateLayout down its fallback branch: a full-size MediaView and no
        // bitmap.
        setImageSize(0, 0);
    }
}
