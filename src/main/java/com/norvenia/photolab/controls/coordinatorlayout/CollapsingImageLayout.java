package com.norvenia.photolab.controls.coordinatorlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.norvenia.photolab.controls.ViewVisibilitySwitcher;

/**
 * The photo chooser's collapsing app bar content with one preview image: the preview frame is
 * previewSize high and as wide as its aspect (width / height) makes it, at most the layout's width.
 * While the bar collapses the frame is moved down by half the collapsed distance, so the part
 * that stays visible is the preview's middle (the correction), unless correction is disabled.
 */
public class CollapsingImageLayout extends CollapsingToolbarLayout implements AppBarLayout.OnOffsetChangedListener {

    @Nullable
    public ViewVisibilitySwitcher switcher;
    @Nullable
    public View frame;
    public boolean disableCorrection;
    public int verticalOffset;
    @Nullable
    private AppBarLayout appBar;

    public CollapsingImageLayout(Context context) {
        super(context);
    }

    public CollapsingImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CollapsingImageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** switcher shows either frame (expanded) or the small overlay card (collapsed). */
    public void setImage(@Nullable ViewVisibilitySwitcher switcher, View frame, float previewSize, float aspect) {
        this.switcher = switcher;
        this.frame = frame;
        int width = getResources().getDisplayMetrics().widthPixels;
        setSize(frame, Math.min(width, Math.round(previewSize * aspect)), Math.round(previewSize));
    }

    public void setDisableCorrection(boolean disable) {
        disableCorrection = disable;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        this.verticalOffset = verticalOffset;
        if (frame != null && !disableCorrection) frame.setTranslationY(-verticalOffset / 2f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getParent() instanceof AppBarLayout) {
            appBar = (AppBarLayout) getParent();
            appBar.addOnOffsetChangedListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (appBar != null) appBar.removeOnOffsetChangedListener(this);
        appBar = null;
        super.onDetachedFromWindow();
    }

    static void setSize(View view, int width, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null || (lp.width == width && lp.height == height)) return;
        lp.width = width;
        lp.height = height;
        view.setLayoutParams(lp);
    }
}
