/*
 * Draws a sticker from an image that is loaded asynchronously from a URI, and adds a 3D camera
 * tilt, an optional frame, clip effects and a drop shadow. The constructor reads its state from a
 * Bundle, and toBundle writes back the same keys. The constructor then calls loadImage, whose
 * callbacks fill in either bitmap or loadedDrawable, set contentRect and the ratio, and refresh
 * the layout. onDraw takes one of three paths: it draws the loaded drawable directly, draws the
 * cropped subclass live with its clip effects, or draws the image from a cached bitmap, rebuilding
 * that bitmap when needed. Rotation state changes through onDragRotate while rotating is true, and
 * through the snap and transform animators.
 */
package com.norvenia.stickers.controls;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.norvenia.stickers.utils.BitmapUtils;
import com.norvenia.stickers.frames.Frame;
import com.norvenia.stickers.frames.FrameDrawable;
import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.IAsyncImageLoader;
import com.norvenia.stickers.utils.SimpleAnimatorListener;
import com.norvenia.stickers.utils.UtilsCommon;

import unnamed.StringHelper;

public class ImageStickerDrawable extends StickerDrawable {

    public static final String LOG_TAG = UtilsCommon.getTag(ImageStickerDrawable.class.getSimpleName());
    public static final StickerKind KIND = StickerKind.Image;
    /**
     * Shared by every snap animator so that each snap eases out.
     */
    public static final Interpolator INTERPOLATOR = new DecelerateInterpolator();

    public Uri imageUri;
    public Bitmap bitmap;
    public FrameDrawable frameDrawable;
    /**
     * Rotations are in degrees. setRotation and its per-axis setters keep them in [0, 360), but
     * the constructor stores the bundle values unwrapped.
     */
    public float rotationX = 0;
    public float rotationY = 0;
    public float rotationZ = 0;

    /**
     * Holds the loaded image size in pixels, with left and top left at 0. updateMatrix maps this
     * rectangle onto bounds.
     */
    public RectF contentRect = new RectF(0, 0, 0, 0);
    /**
     * Reused for every draw; each onDraw path resets it with setRectToRect before concatenating
     * it.
     */
    public final Matrix imageMatrix = new Matrix();
    public final Matrix scaleMatrix = new Matrix();
    public IAsyncImageLoader imageLoader;
    /**
     * Holds the image stretched to its drawing size, plus any baked-in frame and the drop-shadow
     * margin; padding records the margins around the image.
     */
    public Bitmap cacheBitmap;
    /**
     * When set, onDraw draws this drawable and ignores bitmap.
     */
    public Drawable loadedDrawable;
    /**
     * -1 until the constructor reads image_alpha. getClampedAlpha turns out-of-range values into
     * 255 before drawing.
     */
    public int alpha = -1;
    /**
     * Created on first use in applyCameraTransform.
     */
    public Camera camera;
    public Matrix cameraMatrix = new Matrix();
    /**
     * While true, drags tilt the image in 3D instead of going to the base class, the base controls
     * are hidden, and onDraw draws a border and the rotate icon.
     */
    public boolean rotating = false;
    public final Paint strokePaint = new Paint(Paint.DITHER_FLAG);
    public Paint bitmapPaint = new Paint(StickerDrawable.sBitmapPaint);
    /**
     * Down time of the gesture being tracked; a different value marks a new drag in onDragRotate.
     */
    public float lastDownTime = 0.f;
    /**
     * accumX and accumY hold the rotation added so far during the current drag, in degrees.
     */
    public float accumX = 0.f;
    public float accumY = 0.f;
    /**
     * Holds the smallest and largest accumulated values of the current drag, starting from zero;
     * onDragRotate clamps against it.
     */
    public RectF rotationLimits = new RectF();
    /**
     * Reused for mapPoints when the frame tilt scale is computed, so nothing is allocated per
     * draw.
     */
    public final float[] pointBuffer = new float[]{0.f, 0.f};
    public boolean loading = false;
    public Paint shadowPaint = new Paint(StickerDrawable.sBitmapPaint);
    /**
     * Carries the shadow layer used when the drop shadow is baked into cacheBitmap.
     */
    public final Paint shadowLayerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Margins around the image inside cacheBitmap: frame padding plus the shadow size. The final
     * draw uses them to map only the image area onto bounds.
     */
    public RectF padding = new RectF();
    public RectF drawRect = new RectF();
    public Rect clipRect = new Rect();
    /**
     * Half-size alpha mask shared by the inner-shadow and blur passes of the crop path; it is
     * reallocated only when its size must change.
     */
    public Bitmap shadowBitmap;
    /**
     * A 30x30 blurred copy of the bitmap. blurDirty forces it to be re-rendered after a new bitmap
     * arrives.
     */
    public Bitmap blurBitmap;
    public boolean blurDirty;

    public ImageStickerDrawable(final Context context, final Bundle data, final IAsyncImageLoader imageLoader) {
        super(context, data);

        // image_uri must hold a Uri; a missing key or any other type throws, so the sticker cannot
        // exist without an image source.
        final Object imageUriObj = data.get("image_uri");
        if (imageUriObj instanceof Uri) {
            this.imageUri = (Uri) imageUriObj;
        } else {
            throw new IllegalStateException("");
        }
        // A missing key gives alpha 255 and rotations of 0.
        this.alpha = data.getInt("image_alpha", 255);
        this.rotationX = data.getFloat("camera_rotate_x", 0);
        this.rotationY = data.getFloat("camera_rotate_y", 0);
        this.rotationZ = data.getFloat("camera_rotate_z", 0);
        this.imageLoader = imageLoader;

        // The frame is optional, but if the key is present its value must be a Frame, or
        // construction fails.
        if (data.containsKey("frame")) {
            final Object frame = data.get("frame");
            if (frame instanceof Frame) {
                this.frameDrawable = FrameDrawable.create(context, (Frame) frame, false);
                // Sets dirty bit 8, one of the bits that isDirty(14) tests when onDraw decides
                // whether to rebuild the cache.
                this.markDirty(8);
            } else {
                throw new IllegalArgumentException("Undefined data format!");
            }
        }

        // Until a load callback sets bitmap or loadedDrawable, onDraw returns without drawing
        // anything.
        loadImage();
    }

    /**
     * Sets up the 3dp rotate-mode border paint, then asks the loader for imageUri with this
     * sticker as the target. setImageLoader calls it again whenever the loader changes.
     */
    private void loadImage() {
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(sBorderColor);
        strokePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.f, Resources.getSystem().getDisplayMetrics()));

        // Skips the request when there is no loader, or when this is a WatermarkStickerDrawable
        // whose skipImageLoading returns true.
        if (imageLoader != null && (!(this instanceof WatermarkStickerDrawable) || !((WatermarkStickerDrawable) this).skipImageLoading())) {
            imageLoader.load(imageUri, this, new IAsyncImageLoader.OnLoaded() {

                @Override
                public boolean onPreview(Uri imageUri, Bitmap image) {
                    // Preview images are not kept; only the loading flag is cleared.
                    loading = false;
                    return false;
                }

                @Override
                public void onDrawableLoaded(Uri imageUri, Drawable image) {
                    loading = false;
                    loadedDrawable = image;
                    // An intrinsic size of -1 means the drawable has none; the ratio then falls
                    // back to 1 and contentRect keeps its old size.
                    if (loadedDrawable.getIntrinsicWidth() != -1 && loadedDrawable.getIntrinsicHeight() != -1) {
                        contentRect.right = loadedDrawable.getIntrinsicWidth();
                        contentRect.bottom = loadedDrawable.getIntrinsicHeight();
                        // Ratio is width over height; for example, 400x200 gives 2.
                        setRatio(contentRect.right / contentRect.bottom);
                        // updateMatrix has no effect while bitmap is null, so the drawable path
                        // builds its own matrix in onDraw.
                        updateMatrix();
                    } else {
                        setRatio(1);
                    }
                    refreshLayout();
                }

                @Override
                public void onBitmapLoaded(Uri imageUri, Bitmap image) {
                    loading = false;
                    // A recycled bitmap cannot be drawn, so it fails here, naming the URI, rather
                    // than later in onDraw.
                    if (image.isRecycled()) {
                        throw new IllegalStateException(LOG_TAG + " Bitmap (" + ImageStickerDrawable.this.imageUri.toString() + ") is recycled!");
                    }
                    bitmap = image;
                    // Makes the crop path rebuild its blurred thumbnail from the new pixels.
                    blurDirty = true;
                    contentRect.right = image.getWidth();
                    contentRect.bottom = image.getHeight();
                    // For example, a 1200x800 image gives a ratio of 1.5.
                    setRatio(contentRect.right / contentRect.bottom);
                    updateMatrix();
                    refreshLayout();
                }

                @Override
                public void onError(Uri imageUri, Drawable errorDrawable) {
                    // Clears both images, so hasImage returns false and onDraw draws nothing; the
                    // error drawable is not used.
                    loading = false;
                    loadedDrawable = null;
                    bitmap = null;
                }
            });
        }
    }

    @Override
    public StickerKind getKind() {
        return KIND;
    }

    /**
     * With a clip, a ratio of -1 gives 15; otherwise the result is max(5, 5/ratio), so ratio 0.5
     * gives 10 and ratio 2 gives 5. Without a clip the result is 0.95.
     */
    @Override
    public float getMaxScale() {
        return hasClip() ? (ratio == -1
                ? 15f
                : Math.max(5f, 5f / ratio)) : 0.95f;
    }

    /**
     * Same shape as getMaxScale, but it multiplies by the ratio: ratio 2 gives 10 and ratio 0.5
     * gives 5.
     */
    @Override
    public float getScaleLimit() {
        return hasClip() ? (ratio == -1
                ? 15f
                : Math.max(5f, ratio * 5f)) : 0.95f;
    }

    /**
     * Very wide images get finer steps; for example, ratio 20 gives 0.5/20 = 0.025, while any
     * ratio up to 10 gives 0.06.
     */
    @Override
    public float getMinScaleStep() {
        return ratio > 10
                ? 0.5f / ratio
                : 0.06f;
    }

    @Override
    public float getDefaultRatio() {
        return 0.06f;
    }

    @Override
    public boolean onDragRotate(final float dx, final float dy, final MotionEvent ev,
                                final Matrix matrix) {
        if (rotating) {
            // convert dx and dy to 3D model's coordinate system
            double rad = -Math.toRadians(angle);
            // With angle 0, sin is 0 and cos is 1, so newX = dy and newY = -dx: a vertical drag
            // drives rotationX and a horizontal drag drives rotationY.
            float newX = (float) (dx * Math.sin(rad)) + (float) (dy * Math.cos(rad));
            float newY = (float) (dy * Math.sin(rad)) - (float) (dx * Math.cos(rad));
            // a drag across the whole sticker turns it by 180 degrees
            float xDiff = 180 / getStickerRect().width();
            // For example, on a sticker 300 high, dy = 30 gives newX = 30 * -(180/300) = -18
            // degrees.
            newX *= -(180 / getStickerRect().height());
            newY *= -xDiff;
            // A new down time starts a new drag: the first step is taken whole and the limits
            // restart from zero. A null event always goes to the clamping branch.
            if (ev != null && lastDownTime != ev.getDownTime()) {
                lastDownTime = ev.getDownTime();
                accumX = newX;
                accumY = newY;
                rotationLimits.setEmpty();
            } else {
                // Keeps each accumulated value within 180 degrees of both ends of the range seen
                // in this drag. For example, with limits [0, 170], accumX 170 and newX 20, the
                // excess is 190 - 180 - 0 = 10, so newX becomes 10 and accumX stops at 180.
                newX -= Math.min(accumX + newX + 180 - rotationLimits.right, Math.max(accumX + newX - 180 - rotationLimits.left, 0));
                newY -= Math.min(accumY + newY + 180 - rotationLimits.bottom, Math.max(accumY + newY - 180 - rotationLimits.top, 0));
                accumX += newX;
                accumY += newY;
            }
            rotationLimits.union(accumX, accumY);
            // setRotation wraps the sums back into [0, 360); rotationZ is left unchanged.
            setRotation(rotationX + newX, rotationY + newY, rotationZ + 0);
            return true;
        }
        return super.onDragRotate(dx, dy, ev, matrix);
    }

    /**
     * While rotating, the base class draws no controls; onDraw draws the rotate border and icon
     * instead.
     */
    @Override
    public void drawControls(final Canvas canvas, final Matrix matrix, final Matrix canvasMatrix, final boolean drawBorder, final boolean showActionButtons) {
        if (!rotating) {
            super.drawControls(canvas, matrix, canvasMatrix, drawBorder, showActionButtons);
        }
    }

    /**
     * Writes the same keys the constructor reads, so the bundle can rebuild this sticker; the
     * frame is written only when one is set.
     */
    @Override
    public Bundle toBundle() {
        final Bundle data = super.toBundle();

        data.putParcelable("image_uri", imageUri);
        data.putInt("image_alpha", alpha);
        data.putFloat("camera_rotate_x", rotationX);
        data.putFloat("camera_rotate_y", rotationY);
        data.putFloat("camera_rotate_z", rotationZ);
        if (frameDrawable != null) {
            data.putParcelable("frame", frameDrawable.frame);
        }

        return data;
    }

    /**
     * Folds values that were stored without wrapping, such as those from the bundle; a negative
     * value stays negative.
     */
    public float getRotationX() {
        return rotationX % 360;
    }

    public float getRotationY() {
        return rotationY % 360;
    }

    /**
     * Wraps any angle into [0, 360): -30 becomes 330, and 725 becomes 5 + 360 = 365, then 5.
     */
    public void setRotation(float x, float y, float z) {
        this.rotationX = (x % 360 + 360) % 360;
        this.rotationY = (y % 360 + 360) % 360;
        this.rotationZ = (z % 360 + 360) % 360;
    }

    public void setRotationX(float x) {
        this.rotationX = (x % 360 + 360) % 360;
    }

    public void setRotationY(float y) {
        this.rotationY = (y % 360 + 360) % 360;
    }

    /**
     * Brings an angle into the [-180, 180] range by one turn at most.
     */
    public static float normalizeAngle(float angle) {
        // For example, 350 becomes -10, so the camera tilts by a small negative angle and does not
        // turn almost a full circle.
        if (angle > 180f) {
            angle -= 360f;
        } else if (angle < -180) {
            angle += 360f;
        }
        return angle;
    }

    /**
     * Pushes angles within 25 degrees of 90 or 270 out to the nearer edge of that band: 80 gives
     * 65, 100 gives 115, 90 gives 115 and 250 gives 245. Any other angle returns 0, which callers
     * read as "no snap".
     */
    public static float snapAngle(float angle) {
        if (angle > 65 && angle < 115) {
            return angle < 90
                    ? 65
                    : 115;
        } else if (angle > 245 && angle < 295) {
            return angle < 270
                    ? 245
                    : 295;
        }
        return 0;
    }

    /**
     * Rebuilds the image matrix after the base state is reset so that the image fits the new
     * bounds.
     */
    @Override
    public void reset() {
        resetState(false);
        updateMatrix();
    }

    /**
     * Stretches the whole image onto bounds with FILL, so the aspect ratio follows bounds. Nothing
     * happens before a bitmap loads.
     */
    public void updateMatrix() {
        if (bitmap != null) {
            imageMatrix.setRectToRect(contentRect, bounds, Matrix.ScaleToFit.FILL);
        }
    }

    @Override
    public void setImageLoader(IAsyncImageLoader imageLoader) {
        // Passing the same loader does nothing; a different one, including null, restarts
        // loadImage.
        if (this.imageLoader == imageLoader) return;
        this.imageLoader = imageLoader;
        loadImage();
    }

    /**
     * Tilts around the centre of innerBounds at full strength; it does nothing when no axis is
     * rotated.
     */
    public void drawWithCamera(Canvas canvas, float rotationScale) {
        if (isRotated()) {
            applyCameraTransform(canvas, innerBounds.centerX(), innerBounds.centerY(), rotationScale);
        }
    }

    /**
     * Camera builds a rotation about the origin; the pre- and post-translation move the pivot to
     * (px, py). save and restore keep the camera's state from building up across calls.
     */
    public void applyCameraTransform(Canvas canvas, float px, float py, float rotationScale) {
        if (isRotated()) {
            if (camera == null) {
                camera = new Camera();
            }
            camera.save();
            // Uses a different camera depth with a clip than without, which changes how strong the
            // perspective looks.
            camera.setLocation(0, 0, hasClip() ? -0.1f : -0.01f);
            // rotationScale multiplies every axis, so 0 removes the tilt and 1 applies it in full;
            // the frame path uses values in between.
            camera.rotateX(normalizeAngle(getRotationX()) * rotationScale);
            camera.rotateY(normalizeAngle(getRotationY()) * rotationScale);
            camera.rotateZ(normalizeAngle(rotationZ % 360) * rotationScale);
            camera.getMatrix(cameraMatrix);
            cameraMatrix.preTranslate(-px, -py);
            cameraMatrix.postTranslate(px, py);
            canvas.concat(cameraMatrix);
            camera.restore();
        }
    }

    /**
     * An angle of 360 folds to 0 and counts as not rotated.
     */
    public boolean isRotated() {
        return getRotationX() != 0f || getRotationY() != 0f || rotationZ % 360 != 0;
    }

    /**
     * True only once loading is false and there is a drawable or an unrecycled bitmap.
     */
    public boolean hasImage() {
        return !loading && (loadedDrawable != null || (bitmap != null && !bitmap.isRecycled()));
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Null here, so the whole bitmap goes into the cache. When non-null, its fractions of the
     * bitmap size choose the source rectangle; for example, left 0.1 on a 1000-pixel-wide bitmap
     * starts at x = 100.
     */
    public RectF getCropInsets() {
        return null;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onDraw(final Canvas canvas, final Matrix matrix, final Matrix canvasMatrix,
                       final PointF center) {

        // The drawable is laid out as a BASE_SIZE square and then stretched onto bounds, so its
        // intrinsic size does not affect how it is drawn.
        if (loadedDrawable != null) {
            drawWithCamera(canvas, 1f);
            int size = DisplayDimension.BASE_SIZE;
            drawRect.set(0, 0, size, size);
            imageMatrix.setRectToRect(drawRect, bounds, Matrix.ScaleToFit.FILL);
            canvas.save();
            canvas.concat(imageMatrix);
            loadedDrawable.setBounds(0, 0, size, size);
            // Applies the clamped alpha, so -1 and 0 both draw fully opaque.
            loadedDrawable.setAlpha(getClampedAlpha());
            loadedDrawable.draw(canvas);
            canvas.restore();
            return;
        } else if (bitmap == null) {
            return;
        }

        // The cropped subclass is drawn live each frame, mapped onto innerBounds, and never uses
        // cacheBitmap.
        final boolean isCrop = this instanceof CroppedImageStickerDrawable;
        if (isCrop) {
            drawWithCamera(canvas, 1f);
            drawRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            imageMatrix.setRectToRect(drawRect, innerBounds, Matrix.ScaleToFit.FILL);
            canvas.save();
            canvas.concat(imageMatrix);
            // Inner shadow: a blurred stroke of the clip outline is drawn into the half-size mask
            // and then inverted, and the image is painted through that mask in place of the plain
            // bitmap.
            if (hasClip() && clip.getClipParams().getInShadow() > 0f) {
                // The mask has half the bitmap's resolution; for example, width 1001 gives halfW
                // 500 and bw 2.002. The shader is scaled by 1/bw so the image shares the mask's
                // coordinates.
                int halfW = (int) (bitmap.getWidth() / 2f);
                int halfH = (int) (bitmap.getHeight() / 2f);
                RectF rectF = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
                float bw = (float) bitmap.getWidth() / halfW;
                float bh = (float) bitmap.getHeight() / halfH;
                Paint p = new Paint(StickerDrawable.sBitmapPaint);
                BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                Matrix m = new Matrix();
                float nw = 1 / bw;
                float nh = 1 / bh;
                m.setScale(nw, nh);
                shader.setLocalMatrix(m);
                p.setShader(shader);
                if (shadowBitmap == null || shadowBitmap.isRecycled() || shadowBitmap.getWidth() != halfW || shadowBitmap.getHeight() != halfH) {
                    shadowBitmap = Bitmap.createBitmap(halfW, halfH, Bitmap.Config.ALPHA_8);
                }
                shadowBitmap.eraseColor(Color.TRANSPARENT);
                // Converts the inner-shadow size from view units to bitmap pixels; for example, a
                // 1500-pixel bitmap in a 300-wide innerBounds with inShadow 30 gives
                // 1500/300/15*30 = 10, so the stroke is 20 wide with a blur radius of 10.
                float sd = bitmap.getWidth() / innerBounds.width() / 15f * clip.getClipParams().getInShadow();
                Paint paint = new Paint(StickerDrawable.sBitmapPaint);
                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(sd * 2f);
                paint.setMaskFilter(new BlurMaskFilter(sd, BlurMaskFilter.Blur.NORMAL));
                Canvas canv = new Canvas(shadowBitmap);
                // Lets the clip be drawn in full bitmap coordinates while it lands on the
                // half-size mask.
                canv.scale(nw, nh);
                // Applies the sticker tilt around the bitmap centre and undoes the sticker angle
                // before maskMatrix maps innerBounds onto the bitmap rectangle.
                applyCameraTransform(canv, rectF.centerX(), rectF.centerY(), 1f);
                canv.rotate(-angle, rectF.centerX(), rectF.centerY());
                Matrix maskMatrix = new Matrix();
                maskMatrix.setRectToRect(innerBounds, rectF, Matrix.ScaleToFit.FILL);
                clip.drawClip(canv, paint, null, maskMatrix);
                // SRC_OUT keeps the black fill only where the mask is still empty, so the stroke
                // becomes transparent and everything else becomes opaque.
                canv.drawColor(Color.BLACK, PorterDuff.Mode.SRC_OUT);
                canvas.drawBitmap(shadowBitmap, null, rectF, p);
            } else {
                // Without an inner shadow the bitmap is drawn unmasked.
                canvas.drawBitmap(bitmap, 0, 0, StickerDrawable.sBitmapPaint);
            }
            // Blur band: a stroke of the clip outline, without a mask filter, is filled with the
            // blurred 30x30 copy and drawn over the image.
            if (hasClip() && clip.getClipParams().getBlurSize() > 0f) {
                int halfW = (int) (bitmap.getWidth() / 2f);
                int halfH = (int) (bitmap.getHeight() / 2f);
                RectF rectF = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
                float rx = (float) bitmap.getWidth() / halfW;
                float ry = (float) bitmap.getHeight() / halfH;
                // The blurred copy is reallocated only when missing, recycled or the wrong size,
                // and re-rendered only then or after a new bitmap.
                boolean createBlur = blurBitmap == null || blurBitmap.isRecycled() || blurBitmap.getWidth() != 30 || blurBitmap.getHeight() != 30;
                boolean renderBlur = createBlur || blurDirty;
                if (createBlur) {
                    blurBitmap = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
                }
                if (renderBlur) {
                    blurDirty = false;
                    Canvas canv = new Canvas(blurBitmap);
                    Matrix m = new Matrix();
                    m.setRectToRect(rectF, new RectF(0, 0, 30, 30), Matrix.ScaleToFit.FILL);
                    Paint p = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
                    canv.drawBitmap(bitmap, m, p);
                    BitmapUtils.blur(blurBitmap, 4);
                }
                Paint p = new Paint(StickerDrawable.sBitmapPaint);
                BitmapShader shader = new BitmapShader(blurBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                Matrix m = new Matrix();
                // Stretches the 30x30 blur over the half-size mask.
                m.setScale(halfW / 30f, halfH / 30f);
                shader.setLocalMatrix(m);
                p.setShader(shader);
                if (shadowBitmap == null || shadowBitmap.isRecycled() || shadowBitmap.getWidth() != halfW || shadowBitmap.getHeight() != halfH) {
                    shadowBitmap = Bitmap.createBitmap(halfW, halfH, Bitmap.Config.ALPHA_8);
                }
                shadowBitmap.eraseColor(Color.TRANSPARENT);
                float sd = bitmap.getWidth() / innerBounds.width() / 15f * clip.getClipParams().getBlurSize();
                Paint paint = new Paint(StickerDrawable.sBitmapPaint);
                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(sd * 2f);
                Canvas canv = new Canvas(shadowBitmap);
                // 1/rx and 1/ry equal the nw and nh of the inner-shadow pass.
                canv.scale(1 / rx, 1 / ry);
                applyCameraTransform(canv, rectF.centerX(), rectF.centerY(), 1f);
                canv.rotate(-angle, rectF.centerX(), rectF.centerY());
                Matrix maskMatrix = new Matrix();
                maskMatrix.setRectToRect(innerBounds, rectF, Matrix.ScaleToFit.FILL);
                clip.drawClip(canv, paint, null, maskMatrix);
                canvas.drawBitmap(shadowBitmap, null, rectF, p);
            }
            canvas.restore();
            // Clears the flags because this path has no cache to rebuild.
            dirtyFlags = 0;
            return;
        }

        // Because && binds first, dirty bits cause a rebuild only while isReady() is false; a
        // missing or recycled cache causes a rebuild in every case.
        if (!isReady() && isDirty(14) || cacheBitmap == null || cacheBitmap.isRecycled()) {
            // Frees the old cache before a new one is allocated.
            if (cacheBitmap != null) {
                cacheBitmap.recycle();
                cacheBitmap = null;
            }

            // The shadow margin added on every side: radius plus offset, truncated.
            final int addSize = (int) (StickerDrawable.sShadowRadius + StickerDrawable.sShadowOffset);
            drawRect.set(bounds);
            scaleMatrix.reset();
            // When center.x equals center.y the two cancel, and dpWidth becomes the bounds width
            // times DisplayDimension.BASE_SIZE, rounded up.
            scaleMatrix.preScale(1 / center.x, 1 / center.y);
            scaleMatrix.mapRect(drawRect);
            final float dpRatio = Math.max(1 / center.x, 1 / center.y)
                    / DisplayDimension.BASE_SIZE;
            final int dpWidth = (int) Math.ceil(drawRect.width() / dpRatio);
            final int dpHeight = (int) Math.ceil(drawRect.height() / dpRatio);
            int width;
            int height;
            // With a clip the frame is left out entirely.
            FrameDrawable drawable = hasClip() ? null : frameDrawable;
            if (drawable != null) {
                // Enlarges the image so it covers the frame's inner area while keeping its aspect
                // ratio. For example, dpWidth 200 and dpHeight 100 with an inner area of 400x300
                // give w 0.5, h 0.333 and r 0.333, so the image is 600x300.
                float w = dpWidth / Math.max(drawable.getIntrinsicWidth() - drawable.getPadding().left - drawable.getPadding().right, dpWidth);
                float h = dpHeight / Math.max(drawable.getIntrinsicHeight() - drawable.getPadding().top - drawable.getPadding().bottom, dpHeight);
                float r = Math.min(w, h);
                width = (int) (dpWidth / r);
                height = (int) (dpHeight / r);
            } else {
                // Without a frame, both sides shrink by the same square root so that the area fits
                // maxPixels, and the image is never enlarged. For example, 2000x1000 with
                // maxPixels 500000 gives sqrt(0.25) = 0.5, so 1000x500.
                double r = Math.sqrt(Math.min(1.f, ((float) maxPixels) / (dpWidth * dpHeight)));
                width = (int) (dpWidth * r);
                height = (int) (dpHeight * r);
            }
            // Padding is rebuilt on each rebuild: the frame padding first, then the shadow margin
            // on top of it.
            padding.set(0, 0, 0, 0);
            if (drawable != null) {
                padding.set(drawable.getPadding());
            }
            boolean shadow = isCrop ? StickerDrawable.sDrawCropShadow : StickerDrawable.sDrawImageShadow;
            if (shadow) {
                padding.set(padding.left + addSize, padding.top + addSize, padding.right + addSize, padding.bottom + addSize);
            }
            // The cache holds the image area plus its padding.
            Bitmap temp = Bitmap.createBitmap(width + (int) (padding.left + padding.right),
                    height + (int) (padding.top + padding.bottom),
                    Bitmap.Config.ARGB_8888);
            Canvas thumbCanvas = new Canvas(temp);
            Rect src = null;
            if (getCropInsets() != null) {
                clipRect.set((int) (bitmap.getWidth() * getCropInsets().left),
                        (int) (bitmap.getHeight() * getCropInsets().top),
                        (int) (bitmap.getWidth() * getCropInsets().right),
                        (int) (bitmap.getHeight() * getCropInsets().bottom));
                src = clipRect;
            }
            // Odd image sizes grow by one pixel to the right or bottom; for example, a width of
            // 301 becomes 302.
            drawRect.set((int) padding.left, (int) padding.top,
                    temp.getWidth() - (int) padding.right,
                    temp.getHeight() - (int) padding.bottom);
            if (drawRect.width() % 2 == 1) {
                drawRect.right += 1;
            }
            if (drawRect.height() % 2 == 1) {
                drawRect.bottom += 1;
            }
            // A null src means the whole bitmap is stretched into the image area.
            thumbCanvas.drawBitmap(bitmap, src, drawRect, bitmapPaint);
            // Only a frame with no transform, or an identity transform, is baked into the cache;
            // transformed frames are drawn live at the end of onDraw.
            if (drawable != null) {
                Matrix m = drawable.transformMatrix;
                if (m == null || m.isIdentity()) {
                    drawable.drawInto(thumbCanvas, drawRect);
                }
            }

            // The silhouette from extractAlpha is drawn with the shadow layer, and the image is
            // drawn on top of it, so only the offset shadow shows around the edges.
            if (shadow) {
                int color = StickerDrawable.sShadowColor;
                float offset = StickerDrawable.sShadowOffset;
                float radius = StickerDrawable.sShadowRadius;
                Bitmap result = Bitmap.createBitmap(temp.getWidth(), temp.getHeight(), Bitmap.Config.ARGB_8888);
                final Canvas resultCanvas = new Canvas(result);
                double rad = Math.toRadians(angle);
                float offX = (float) StringHelper.sinLinear(rad, offset, offset * Math.cos(rad));
                // With angle 0, offY equals sShadowOffset; with angle 90, it is -sShadowOffset.
                float offY = (float) (offset * Math.cos(rad) - offset * Math.sin(rad));
                shadowLayerPaint.setShadowLayer(radius, offX, offY, color);
                Bitmap alpha = temp.extractAlpha();
                resultCanvas.drawBitmap(alpha, 0, 0, shadowLayerPaint);
                alpha.recycle();
                // After this the temporary bitmaps are freed, and result becomes the cache.
                resultCanvas.drawBitmap(temp, 0, 0, bitmapPaint);
                cacheBitmap = result;
                temp.recycle();
            } else {
                cacheBitmap = temp;
            }
            // Clears the dirty bits once the cache matches the current state.
            dirtyFlags = 0;
        }

        // Maps only the image area onto bounds, so the frame padding and shadow margin draw
        // outside bounds.
        drawRect.set(padding.left, padding.top, cacheBitmap.getWidth() - padding.right,
                cacheBitmap.getHeight() - padding.bottom);
        imageMatrix.setRectToRect(drawRect, bounds, Matrix.ScaleToFit.FILL);
        canvas.save();
        // The camera is concatenated before imageMatrix, so the tilt pivots around innerBounds in
        // sticker coordinates.
        drawWithCamera(canvas, 1f);
        canvas.concat(imageMatrix);
        // sBitmapPaint is static, so its previous alpha is put back after this draw.
        final int previousAlpha = sBitmapPaint.getAlpha();
        sBitmapPaint.setAlpha(getClampedAlpha());
        canvas.drawBitmap(cacheBitmap, 0f, 0f, sBitmapPaint);
        sBitmapPaint.setAlpha(previousAlpha);
        // The border covers the whole cache, padding included, and its 3dp stroke is scaled by
        // imageMatrix together with it.
        if (isSelected() && rotating) {
            drawRect.set(0, 0, cacheBitmap.getWidth(), cacheBitmap.getHeight());
            canvas.drawRect(drawRect, strokePaint);
        }
        canvas.restore();
        // r shrinks the icon to fit the sticker rectangle but never enlarges it. For example, if
        // the rectangle divided by center.x is 24 and the icon is 48 wide, r is 0.5 unless the
        // height limits it further.
        if (isSelected() && rotating && StickerDrawable.sRotateIcon != null) {
            float r = Math.min(1.f, Math.min(getStickerRect().width() / center.x / StickerDrawable.sRotateIcon.getIntrinsicWidth(),
                    getStickerRect().height() / center.y / StickerDrawable.sRotateIcon.getIntrinsicHeight()));
            canvas.save();
            // After scaling around the sticker centre, the icon bounds are offset by half its size
            // so that it sits centred there.
            canvas.scale(center.x * r, center.y * r, getStickerRect().centerX(), getStickerRect().centerY());
            clipRect.set(0, 0, StickerDrawable.sRotateIcon.getIntrinsicWidth(), StickerDrawable.sRotateIcon.getIntrinsicHeight());
            clipRect.offset(-clipRect.width() / 2, -clipRect.height() / 2);
            StickerDrawable.sRotateIcon.setBounds(clipRect);
            StickerDrawable.sRotateIcon.draw(canvas);
            canvas.restore();
        }

        // Only frames with a non-identity transform are drawn here; the others were baked into the
        // cache.
        if (frameDrawable != null && !hasClip()) {
            Matrix m = frameDrawable.transformMatrix;
            if (m != null && !m.isIdentity()) {
                if (frameDrawable != null && !hasClip()) {
                    // The frame's target rectangle and angle are refreshed on every draw so they
                    // follow the sticker.
                    frameDrawable.setTargetRect(getStickerRect());
                    frameDrawable.setAngle(angle);
                    float scale = 1f;
                    final Matrix frameMatrix = frameDrawable.transformMatrix;
                    if (isRotated() && frameMatrix != null) {
                        pointBuffer[0] = 0f;
                        frameMatrix.mapPoints(pointBuffer);
                        // The tilt fades as the mapped x moves away from 0: x 0 gives full tilt,
                        // and x 0.1 gives 0.9^8, about 0.43.
                        scale = (float) Math.pow(1f - Math.abs(pointBuffer[0]), 8f);
                    }
                    drawWithCamera(canvas, scale);
                    int saveCount = 0;
                    // The save and restoreToCount happen only when a transform exists, which keeps
                    // the frame matrix from leaking into later drawing.
                    if (frameDrawable.transformMatrix != null) {
                        saveCount = canvas.save();
                        canvas.concat(frameDrawable.transformMatrix);
                    }
                    frameDrawable.drawFrame(canvas, matrix, canvasMatrix, center);
                    if (frameDrawable.transformMatrix != null) {
                        canvas.restoreToCount(saveCount);
                    }
                }
            }
        }
    }

    /**
     * If either axis needs a snap, both animate over 500 ms; an axis that needs no snap keeps its
     * value as both start and end. For example, x 100 and y 10 animate x to 115 while y stays 10.
     * With no snap the base animator is used.
     */
    @Override
    public ValueAnimator createSnapAnimator() {
        float rotationX = getRotationX();
        float rotationY = getRotationY();
        final float snappedX = snapAngle(rotationX);
        final float snappedY = snapAngle(rotationY);
        if (snappedX != 0 || snappedY != 0) {
            ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(
                    PropertyValuesHolder.ofFloat("x", rotationX, snappedX != 0 ? snappedX : rotationX),
                    PropertyValuesHolder.ofFloat("y", rotationY, snappedY != 0 ? snappedY : rotationY)
            );
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setRotationX((Float) animation.getAnimatedValue("x"));
                    setRotationY((Float) animation.getAnimatedValue("y"));
                }
            });
            // Cancelling jumps straight to the snap targets, so the rotation does not stay between
            // them.
            animator.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    setRotationX(snappedX != 0 ? snappedX : rotationX);
                    setRotationY(snappedY != 0 ? snappedY : rotationY);
                }
            });
            animator.setInterpolator(INTERPOLATOR);
            animator.setDuration(500);
            return animator;
        }
        return super.createSnapAnimator();
    }

    /**
     * Animates bounds and both tilts together over 400 ms. The tilts run between normalized
     * angles, so 350 to 10 goes from -10 to 10 and not the long way round.
     */
    public final ValueAnimator createTransformAnimator(RectF rect, float rotationX, float rotationY) {
        float l = bounds.left;
        float t = bounds.top;
        float r = bounds.right;
        float b = bounds.bottom;
        final float nl = rect.left;
        final float nt = rect.top;
        final float nr = rect.right;
        final float nb = rect.bottom;
        ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofFloat("l", l, nl),
                PropertyValuesHolder.ofFloat("t", t, nt),
                PropertyValuesHolder.ofFloat("r", r, nr),
                PropertyValuesHolder.ofFloat("b", b, nb),
                PropertyValuesHolder.ofFloat("rotateX",
                        normalizeAngle(getRotationX()), normalizeAngle(rotationX)),
                PropertyValuesHolder.ofFloat("rotateY",
                        normalizeAngle(getRotationY()), normalizeAngle(rotationY))
        );
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setRect((Float) animation.getAnimatedValue("l"),
                        (Float) animation.getAnimatedValue("t"),
                        (Float) animation.getAnimatedValue("r"),
                        (Float) animation.getAnimatedValue("b"));
                setRotationX((Float) animation.getAnimatedValue("rotateX"));
                setRotationY((Float) animation.getAnimatedValue("rotateY"));
            }
        });
        // Both end and cancel set the exact targets, and setRotationX and setRotationY wrap
        // negative values back into [0, 360): -10 becomes 350.
        animator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setRect(nl, nt, nr, nb);
                setRotationX(rotationX);
                setRotationY(rotationY);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                onAnimationEnd(animation);
            }
        });
        animator.setDuration(400);
        return animator;
    }

    /**
     * Values of 0 or less, including the initial -1, and values above 255 become 255; for example,
     * 128 stays 128, but 0 draws fully opaque.
     */
    public int getClampedAlpha() {
        return alpha <= 0 || alpha >= 256 ? 255 : alpha;
    }
}
