package com.norvenia.photolab.controls.coordinatorlayout;

import android.view.View;

import androidx.annotation.Nullable;

/**
 * The action panel (repost, comment, like, sound) under a composition's images: it fades out and
 * slides up behind the images as the app bar collapses past it (transform), and keeps that look
 * when its buttons change (update, after their counts or states changed).
 */
public class ComboActionPanelTransformer {

    public final View panel;
    @Nullable
    public final View repost;
    @Nullable
    public final View comment;
    @Nullable
    public final View like;
    @Nullable
    public final View sound;

    /** How far the panel is covered: 0 shown, 1 covered. */
    public float fraction;

    public ComboActionPanelTransformer(View panel, @Nullable View repost, @Nullable View comment,
                                       @Nullable View like, @Nullable View sound) {
        this.panel = panel;
        this.repost = repost;
        this.comment = comment;
        this.like = like;
        this.sound = sound;
    }

    public void transform(float fraction) {
        this.fraction = Math.max(0f, Math.min(1f, fraction));
        panel.setAlpha(1f - this.fraction);
        panel.setTranslationY(-this.fraction * panel.getHeight());
        // A covered panel takes no taps; the sound button sits on it.
        boolean enabled = this.fraction < 1f;
        for (View v : new View[]{repost, comment, like, sound}) {
            if (v != null) v.setEnabled(enabled);
        }
    }

    public void update() {
        panel.requestLayout();
        transform(fraction);
    }
}
