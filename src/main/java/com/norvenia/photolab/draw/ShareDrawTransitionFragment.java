package com.norvenia.photolab.draw;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.informe.halloween.R;

import unnamed.ShareDrawStateObserver;

/**
 * The transition being rendered for a share: the result, and the render's progress until the file
 * is ready. The render starts once the view is laid out.
 */
public class ShareDrawTransitionFragment extends ResultDrawFragment {

    /** Hears of the rendered file once. */
    public interface RenderCallback {
        void onRendered(String uri);
    }

    public RenderCallback renderCallback;
    /** The rendered file's uri, once there is one. */
    public String mSavedVideoUriString;
    public TextView progressText;
    private View progress;

    public static ShareDrawTransitionFragment newInstance(Uri before, Uri after) {
        ShareDrawTransitionFragment fragment = new ShareDrawTransitionFragment();
        fragment.setArguments(createArgs(before, after));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.share_draw_transition_fragment, container, false);
        Glide.with(this).load((Uri) requireArguments().getParcelable(ARG_AFTER)).into((ImageView) view.findViewById(R.id.share_draw_image));
        progress = view.findViewById(R.id.share_draw_progress);
        progressText = view.findViewById(R.id.share_draw_progress_text);
        renderState.observe(getViewLifecycleOwner(), new ShareDrawStateObserver(this, (ShareDrawTransitionActivity) requireActivity()));
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ShareDrawTransitionLayoutListener(this, view));
        return view;
    }

    public void startTransition() {
        setProgressVisible(true);
        render();
    }

    public void setProgressVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        progress.setVisibility(visibility);
        progressText.setVisibility(visibility);
    }
}
