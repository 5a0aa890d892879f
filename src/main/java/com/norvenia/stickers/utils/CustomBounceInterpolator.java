/*
 * Maps animation time to progress as 1 - e^(-t/amplitude)·cos(frequency·t): it starts at 0, then
 * swings past 1 with shrinking swings.
 */
package com.norvenia.stickers.utils;

import android.view.animation.Interpolator;

/** Overshoots and settles: a damped oscillation that ends at 1. */
public class CustomBounceInterpolator implements Interpolator {
    private final double amplitude;
    private final double frequency;

    public CustomBounceInterpolator() {
        this(0.2, 20);
    }

    public CustomBounceInterpolator(double amplitude, double frequency) {
        this.amplitude = amplitude;
        this.frequency = frequency;
    }

    @Override
    public float getInterpolation(float time) {
        // Example with the defaults: at t=1 the result is about 0.997.
        return (float) (-1 * Math.pow(Math.E, -time / amplitude) * Math.cos(frequency * time) + 1);
    }
}
