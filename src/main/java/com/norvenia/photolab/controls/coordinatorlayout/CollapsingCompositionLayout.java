package com.norvenia.photolab.controls.coordinatorlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.google.android.material.appbar.AppBarLayout;
import com.informe.halloween.R;
import com.norvenia.photolab.controls.CollapsingView;
import com.norvenia.photolab.controls.ViewVisibilitySwitcher;

import java.util.List;

/**
 * The collapsing app bar content of a composition: its original (left) and its result (right)
 * side by side, dividerWidth apart, as high as the preview less the action panel under them and
 * at most as the layout's width lets both be. The action panel is covered as the bar collapses
 * over it. With the intro the original slides in from the left, startDelay after it is asked for
 * (the activity asks again with no delay once its enter animation has ended).
 */
public class CollapsingCompositionLayout extends CollapsingImageLayout {

    public final int dividerWidth = getResources().getDimensionPixelSize(R.dimen.collapsing_composition_divider);
    public int bottomPanelHeight;
    public long startDelay = 500L;
    @Nullable
    public View originalFrame;
    @Nullable
    public ComboActionPanelTransformer panel;
    private boolean introPending;

    public CollapsingCompositionLayout(Context context) {
        super(context);
    }

    public CollapsingCompositionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CollapsingCompositionLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBottomPanelHeight(int height) {
        bottomPanelHeight = height;
    }

    /** Aspects are width / height; collapsingViews are moved by the app bar's offset listener. */
    public void setImages(@Nullable ViewVisibilitySwitcher switcher, View resultFrame, View originalFrame,
                          @Nullable List<CollapsingView> collapsingViews, float previewSize, float resultAspect,
                          float originAspect, boolean intro, @Nullable ComboActionPanelTransformer panel) {
        this.switcher = switcher;
        this.frame = resultFrame;
        this.originalFrame = originalFrame;
        this.panel = panel;
        int width = getResources().getDisplayMetrics().widthPixels;
        float height = Math.min(previewSize - bottomPanelHeight, (width - dividerWidth) / (originAspect + resultAspect));
        int originWidth = Math.round(height * originAspect);
        setSize(originalFrame, originWidth, Math.round(height));
        setSize(resultFrame, Math.round(height * resultAspect), Math.round(height));
        setLeftMargin(originalFrame, 0);
        setLeftMargin(resultFrame, originWidth + dividerWidth);
        introPending = intro;
        if (intro) {
            originalFrame.setTranslationX(-(originWidth + dividerWidth));
            startIntroAnimation();
        }
    }

    /** Slides the original in, once; a second call restarts it with the current startDelay. */
    public void startIntroAnimation() {
        View original = originalFrame;
        if (!introPending || original == null) return;
        original.animate().cancel();
        original.animate().translationX(0f).setStartDelay(startDelay).setDuration(400L)
                .withEndAction(() -> introPending = false).start();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        super.onOffsetChanged(appBarLayout, verticalOffset);
        if (originalFrame != null && !disableCorrection) originalFrame.setTranslationY(-verticalOffset / 2f);
        if (panel != null && bottomPanelHeight > 0) panel.transform(-verticalOffset / (float) bottomPanelHeight);
    }

    private static void setLeftMargin(View view, int margin) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (!(lp instanceof ViewGroup.MarginLayoutParams) || ((ViewGroup.MarginLayoutParams) lp).leftMargin == margin) return;
        ((ViewGroup.MarginLayoutParams) lp).leftMargin = margin;
        view.setLayoutParams(lp);
    }
}
