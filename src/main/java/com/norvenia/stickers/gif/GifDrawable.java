/*
 * Wraps Glide's GIF drawable and passes drawing, bounds, alpha, colour filter and the animation
 * controls to it. Setting itself as the inner drawable's callback lets each new GIF frame's
 * invalidate and schedule requests go up through this drawable to whatever hosts it.
 */
package com.norvenia.stickers.gif;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

/**
 * An animated GIF preview: the GIF that Glide decodes, shown and run through this drawable.
 * Glide delivers it for `as(GifDrawable.class)` through GifGlideModule.
 */
public class GifDrawable extends Drawable implements Animatable, Drawable.Callback {

    public final com.bumptech.glide.load.resource.gif.GifDrawable gif;

    public GifDrawable(com.bumptech.glide.load.resource.gif.GifDrawable gif) {
        this.gif = gif;
        // Without this, the inner GIF's frame updates would not reach the hosting view.
        gif.setCallback(this);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Copies the bounds on each draw, so the inner GIF fills this drawable's current bounds.
        gif.setBounds(getBounds());
        gif.draw(canvas);
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        // The inner drawable is told first, then the base class records the state and gives the
        // result.
        gif.setVisible(visible, restart);
        return super.setVisible(visible, restart);
    }

    @Override
    public int getIntrinsicWidth() {
        return gif.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return gif.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        gif.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        gif.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return gif.getOpacity();
    }

    @Override
    public void start() {
        gif.start();
    }

    @Override
    public void stop() {
        gif.stop();
    }

    @Override
    public boolean isRunning() {
        return gif.isRunning();
    }

    @Override
    public void invalidateDrawable(@NonNull Drawable who) {
        // A redraw request from the inner GIF becomes a redraw request for this drawable.
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(@NonNull Drawable who, @NonNull Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(@NonNull Drawable who, @NonNull Runnable what) {
        unscheduleSelf(what);
    }
}
