/*
 * Each animation frame sets the hand's X offset to the animated value and slides the sticker's
 * rect sideways by the same step, scaled to the stickers view's shorter side.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.view.View;

import com.norvenia.photolab.fragments.NeuroPortraitLayoutViewFragment;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.utils.UtilsCommon;

/** Moves the hand and the focused portrait together along the tutorial's swing. */
public final class HandTutorialUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final NeuroPortraitLayoutViewFragment fragment;
    public final View handView;
    public final StickerDrawable sticker;
    /**
     * The previous frame's value, starting at 0, so the sticker moves only by each frame's change.
     */
    private float last;

    public HandTutorialUpdateListener(NeuroPortraitLayoutViewFragment fragment, View handView, StickerDrawable sticker) {
        this.fragment = fragment;
        this.handView = handView;
        this.sticker = sticker;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        if (UtilsCommon.isDead(fragment)) {
            return;
        }
        float value = (Float) animation.getAnimatedValue();
        handView.setTranslationX(value);
        // A step from 10 to 40 on a 1080x1920 view moves the rect by 30/1080; max(1, ...) avoids
        // dividing by zero on a view with no size.
        float dx = (value - last) / Math.max(1, Math.min(fragment.stickersView.getWidth(), fragment.stickersView.getHeight()));
        last = value;
        sticker.setRect(sticker.rect.left + dx, sticker.rect.top, sticker.rect.right + dx, sticker.rect.bottom);
        fragment.stickersView.invalidate();
    }
}
