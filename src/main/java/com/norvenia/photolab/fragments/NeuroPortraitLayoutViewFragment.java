/*
 * Builds its views in code and leaves their updates to NeuroLayoutStateObserver, which observes
 * the host activity's state. A content frame holds the stickers view and a hidden PlayerView for
 * video. Over it sit a hidden, centred hand image and a hidden progress panel with a spinner,
 * status text and a retry label.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ui.PlayerView;
import com.informe.halloween.R;
import com.norvenia.photolab.activities.NeuroPortraitLayoutActivity;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.utils.video.VideoPlayerManager;
import com.norvenia.stickers.controls.StickersImageView;

import unnamed.NeuroLayoutStateObserver;

/** The processed portrait placed in the chosen layout, with progress and error panels. */
public class NeuroPortraitLayoutViewFragment extends Fragment {
    public boolean keepFocusedSticker;
    public VideoPlayerManager videoPlayerManager;
    public View contentView;
    public CropNRotateModel cropNRotate;
    public StickersImageView stickersView;
    public PlayerView videoView;
    public boolean mHandTutorialShowed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a NeuroPortraitLayoutActivity; any other host throws ClassCastException
        // here.
        NeuroPortraitLayoutActivity activity = (NeuroPortraitLayoutActivity) requireActivity();
        FrameLayout root = new FrameLayout(activity);
        FrameLayout content = new FrameLayout(activity);
        contentView = content;
        stickersView = new StickersImageView(activity);
        videoView = new PlayerView(activity);
        videoView.setVisibility(View.GONE);
        content.addView(stickersView);
        content.addView(videoView);
        // Children of root draw in the order they are added: this content first, then the hand,
        // then the progress panel on top.
        root.addView(content);
        ImageView handView = new ImageView(activity);
        handView.setImageResource(R.drawable.image_error_placeholder);
        handView.setVisibility(View.GONE);
        root.addView(handView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        LinearLayout progressLayout = new LinearLayout(activity);
        progressLayout.setOrientation(LinearLayout.VERTICAL);
        ProgressBar progressBar = new ProgressBar(activity);
        TextView statusText = new TextView(activity);
        TextView retryView = new TextView(activity);
        retryView.setText(R.string.retry);
        // Retry asks the activity to select its currently selected layout again.
        retryView.setOnClickListener(v -> activity.selectLayout(activity.selected));
        progressLayout.addView(progressBar);
        progressLayout.addView(statusText);
        progressLayout.addView(retryView);
        progressLayout.setVisibility(View.GONE);
        root.addView(progressLayout);
        // Observing with the view lifecycle owner stops the updates when this view is destroyed
        // and starts them again for a new view.
        activity.state.observe(getViewLifecycleOwner(), new NeuroLayoutStateObserver(this, progressLayout, activity,
                activity, 1f, handView, statusText, retryView, progressBar));
        return root;
    }
}
