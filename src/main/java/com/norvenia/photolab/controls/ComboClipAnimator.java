/*
 * Each start first resets the cells of the previous run. It then walks the children currently
 * attached to the layout manager and collects loaded composition holders up to maxCount. It slides
 * each one's image out by a share of its width and then back to zero, with the same duration for
 * both legs. The static fields are shared by all instances: the tuning values and the time of the
 * last start.
 */
package com.norvenia.photolab.controls;

import android.os.SystemClock;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.norvenia.photolab.adapters.groups.TypedContentAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The feed's before/after hint: the loaded composition cells on screen (at most maxCount) slide
 * their image by visiblePercent of the width, toward the right or the left, and back.
 */
public class ComboClipAnimator {
    /**
     * Set on every start, however many cells are animated; elapsedRealtime is unaffected by
     * wall-clock changes.
     */
    public static long lastAnimationTime;
    public static float durationScale = 1f;
    public static int maxCount = Integer.MAX_VALUE;
    public static boolean toRight;
    public static float visiblePercent = 0.3f;

    public final List<TypedContentAdapter.FxDocItemHolder> holders = new ArrayList<>();

    public void startAnimation(StaggeredGridLayoutManager layoutManager, RecyclerView recyclerView) {
        cancel();
        lastAnimationTime = SystemClock.elapsedRealtime();
        // For example, a durationScale of 1.5 gives 900 ms for each leg, about 1.8 s out and back.
        long duration = (long) (600 * durationScale);
        // maxCount caps the holders collected; the default MAX_VALUE takes every attached child.
        for (int i = 0; i < layoutManager.getChildCount() && holders.size() < maxCount; i++) {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(layoutManager.getChildAt(i));
            // Skips cells of other kinds and cells whose image has not loaded yet.
            if (!(holder instanceof TypedContentAdapter.FxDocItemHolder) || !((TypedContentAdapter.FxDocItemHolder) holder).loaded) continue;
            TypedContentAdapter.FxDocItemHolder fx = (TypedContentAdapter.FxDocItemHolder) holder;
            holders.add(fx);
            // For example, a 400 px wide image with visiblePercent 0.3 moves 120 px, to the left
            // when toRight is false.
            float shift = fx.imageView.getWidth() * visiblePercent * (toRight ? 1 : -1);
            fx.imageView.animate().translationX(shift).setDuration(duration)
                    .withEndAction(() -> fx.imageView.animate().translationX(0).setDuration(duration));
        }
    }

    public void cancel() {
        for (TypedContentAdapter.FxDocItemHolder holder : holders) {
            holder.cancelAnimation();
            // Puts the image back at zero even if it was stopped mid-slide.
            holder.imageView.setTranslationX(0);
        }
        holders.clear();
    }
}
