package com.norvenia.photolab.controls;

import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.Nullable;

/**
 * Shows one of two views and hides the other. A view that has not been laid out yet is switched
 * at its next global layout, so it never shows in a half-made state; the owner removes the
 * listener from a live observer (firstObserver, secondObserver) when it goes away first.
 */
public class ViewVisibilitySwitcher implements ViewTreeObserver.OnGlobalLayoutListener {

    public final View first;
    public final View second;
    public boolean firstVisible = true;

    @Nullable
    public ViewTreeObserver firstObserver;
    @Nullable
    public ViewTreeObserver secondObserver;
    public boolean firstListening;
    public boolean secondListening;

    public ViewVisibilitySwitcher(View first, View second) {
        this.first = first;
        this.second = second;
    }

    public void setFirstVisible(boolean visible) {
        firstVisible = visible;
        if (first.isLaidOut() && second.isLaidOut()) {
            apply();
            return;
        }
        if (!first.isLaidOut() && !firstListening) {
            firstObserver = first.getViewTreeObserver();
            firstObserver.addOnGlobalLayoutListener(this);
            firstListening = true;
        }
        if (!second.isLaidOut() && !secondListening) {
            secondObserver = second.getViewTreeObserver();
            secondObserver.addOnGlobalLayoutListener(this);
            secondListening = true;
        }
    }

    @Override
    public void onGlobalLayout() {
        if (firstListening && firstObserver != null && !firstObserver.isAlive()) {
            firstObserver = first.getViewTreeObserver();
        }
        if (secondListening && secondObserver != null && !secondObserver.isAlive()) {
            secondObserver = second.getViewTreeObserver();
        }
        if (firstListening && firstObserver != null && firstObserver.isAlive()) {
            firstObserver.removeOnGlobalLayoutListener(this);
        }
        if (secondListening && secondObserver != null && secondObserver.isAlive()) {
            secondObserver.removeOnGlobalLayoutListener(this);
        }
        firstListening = false;
        secondListening = false;
        apply();
    }

    private void apply() {
        first.setVisibility(firstVisible ? View.VISIBLE : View.INVISIBLE);
        second.setVisibility(firstVisible ? View.INVISIBLE : View.VISIBLE);
    }
}
