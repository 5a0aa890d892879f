/*
 * Observes the neuro-portrait layout state and drives the fragment's views. On ordinal 0 it fills
 * or rescales the stickers and picks the video player or the sticker view. It may also start a
 * one-time hand tutorial. Ordinals 1 and 2 hide the content and show a progress or error panel.
 * The fragment's keepFocusedSticker, videoPlayerManager and mHandTutorialShowed fields carry state
 * between calls.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.norvenia.photolab.utils.ErrorHandler;
import com.informe.halloween.R;
import com.norvenia.photolab.activities.NeuroPortraitLayoutActivity;
import com.norvenia.photolab.fragments.NeuroPortraitLayoutViewFragment;
import com.norvenia.photolab.fragments.NeuroPortraitHandAnimationListener;
import com.norvenia.photolab.models.neuroport.NeuroLayoutResources;
import com.norvenia.photolab.models.neuroport.NeuroLayoutResourcesState;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.video.VideoPlayerManager;
import com.norvenia.stickers.controls.MutableClipImageStickerDrawable;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.StickersImageView;
import com.norvenia.stickers.utils.UtilsCommon;

public final class NeuroLayoutStateObserver implements Observer {
    public final NeuroPortraitLayoutViewFragment fragment;
    public final View progressLayout;
    public final Context context;
    public final NeuroPortraitLayoutActivity activity;
    public final float scale;
    public final View handView;
    public final TextView statusText;
    public final View retryView;
    public final ProgressBar progressBar;

    public NeuroLayoutStateObserver(NeuroPortraitLayoutViewFragment fragment, View progressLayout, Context context, NeuroPortraitLayoutActivity activity, float scale, View handView, TextView statusText, View retryView, ProgressBar progressBar) {
        this.fragment = fragment;
        this.progressLayout = progressLayout;
        this.context = context;
        this.activity = activity;
        this.scale = scale;
        this.handView = handView;
        this.statusText = statusText;
        this.retryView = retryView;
        this.progressBar = progressBar;
    }

    @Override
    public final void onChanged(Object value) {
        NeuroLayoutResourcesState state = (NeuroLayoutResourcesState) value;
        boolean keepSticker = fragment.keepFocusedSticker;
        // The flag is consumed on read, so it affects only this one state change.
        fragment.keepFocusedSticker = false;
        VideoPlayerManager videoPlayerManager = fragment.videoPlayerManager;
        if (videoPlayerManager != null) {
            // The old player is released on every change, including null, so no player survives a
            // state switch.
            videoPlayerManager.release();
            fragment.videoPlayerManager = null;
        }
        if (state == null) {
            return;
        }
        int ordinal = state.status.ordinal();
        if (ordinal == 0) {
            fragment.contentView.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
            NeuroLayoutResources neuroLayoutResources = state.result;
            fragment.cropNRotate = neuroLayoutResources.getCropNRotate();
            StickerDrawable focusedSticker;
            // When the focused sticker can be kept, only its scale changes, so the user's
            // placement is preserved.
            if (keepSticker && (focusedSticker = fragment.stickersView.getFocusedSticker()) instanceof MutableClipImageStickerDrawable) {
                // reuse the current sticker and only rescale it
                ((MutableClipImageStickerDrawable) focusedSticker).applyScale(scale, null);
                StickersImageView stickersView = fragment.stickersView;
                if (focusedSticker != null) {
                    // Focus is cleared, a change is reported, then focus is restored, so the view
                    // redraws the rescaled sticker and it stays focused.
                    stickersView.focusedSticker = null;
                    stickersView.onStickerChanged(focusedSticker, false);
                }
                stickersView.focusedSticker = focusedSticker;
            } else {
                // Otherwise the layout rebuilds the stickers from scratch.
                neuroLayoutResources.fill(fragment.stickersView, scale, null);
            }
            Uri imageUri = fragment.stickersView.getImageUri();
            // Video is detected from the image URI's file extension alone.
            if (Utils.isVideo(Utils.getExtension(imageUri))) {
                fragment.stickersView.setVisibility(View.GONE);
                fragment.videoView.setVisibility(View.VISIBLE);
                // The player is tied to the fragment's lifecycle and is released again on the next
                // state change.
                fragment.videoPlayerManager = new VideoPlayerManager(fragment.getLifecycle(), context, fragment.videoView, imageUri, 1.0f, null);
            } else {
                // The tutorial needs a draggable layout that has not shown it yet, with angle
                // exactly 0 or 180, and a focused mutable clip sticker.
                if (!fragment.mHandTutorialShowed && neuroLayoutResources.layout.isDraggable()) {
                    int angle = neuroLayoutResources.layout.angle;
                    if (angle == 0 || angle == 180) {
                        StickerDrawable tutorialSticker = fragment.stickersView.getFocusedSticker();
                        if (tutorialSticker instanceof MutableClipImageStickerDrawable) {
                            handView.setTranslationX(0.0f);
                            handView.setVisibility(View.VISIBLE);
                            // The hand travels up to rangeFrom times scale; for example rangeFrom
                            // 40 and scale 2 give 80 px. CycleInterpolator(1.5f) swings it out,
                            // back past zero and out again, ending at 0 after 3 s.
                            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, neuroLayoutResources.layout.rangeFrom * scale).setDuration(3000L);
                            valueAnimator.setStartDelay(200L);
                            valueAnimator.setInterpolator(new CycleInterpolator(1.5f));
                            valueAnimator.addUpdateListener(new HandTutorialUpdateListener(fragment, handView, tutorialSticker));
                            valueAnimator.addListener(new NeuroPortraitHandAnimationListener(fragment, handView));
                            valueAnimator.start();
                            // The flag is set only once an animation actually starts, so a skipped
                            // case can still show the tutorial later.
                            fragment.mHandTutorialShowed = true;
                        }
                    }
                }
                fragment.stickersView.setVisibility(View.VISIBLE);
                fragment.videoView.setVisibility(View.GONE);
            }
        } else if (ordinal == 1 || ordinal == 2) {
            handView.setVisibility(View.GONE);
            fragment.contentView.setVisibility(View.GONE);
            fragment.stickersView.setVisibility(View.GONE);
            fragment.videoView.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            boolean isError = state.status == NeuroLayoutResourcesState.Status.ERROR;
            // Not an error shows progress_unknown. An error while offline shows no_connection. Any
            // other error shows ErrorHandler's message for state.error.
            statusText.setText(!isError ? fragment.getString(R.string.progress_unknown)
                    : !UtilsCommon.isOnline(context) ? fragment.getString(R.string.no_connection)
                    : ErrorHandler.getErrorMessage(fragment.getContext(), state.error, false));
            // The error icon is drawn above the text, and 0 removes it for the progress case.
            statusText.setCompoundDrawablesWithIntrinsicBounds(0, isError ? R.drawable.ic_error_gray_large : 0, 0, 0);
            retryView.setVisibility(isError ? View.VISIBLE : View.GONE);
            // The retry button and the progress bar are never visible together.
            progressBar.setVisibility(isError ? View.GONE : View.VISIBLE);
        }
    }
}
