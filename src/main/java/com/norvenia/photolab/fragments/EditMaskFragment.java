/*
 * Stacks a photo and its masks as image layers in one frame, with a StickersImageView above them
 * and a centred zoom hint on top. applyZoom scales the whole layer frame and writes the percentage
 * into the hint. EditMaskZoomListener and EditMaskHideRunnable are each given this fragment. The
 * handler runs on the main thread, and onDestroyView removes any pending hideZoomHintRunnable so
 * it cannot run after the views are gone.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.norvenia.photolab.models.EditableMask;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.controls.StickersImageView;

import java.util.ArrayList;

import unnamed.EditMaskHideRunnable;
import unnamed.EditMaskZoomListener;

/** The masks a web page sent, shown over their photo; pinching zooms, with a short zoom hint. */
public class EditMaskFragment extends Fragment {
    public static class State {
        /**
         * 1f means unscaled, that is 100%.
         */
        public float zoom = 1f;
    }

    public final State state = new State();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable hideZoomHintRunnable = new EditMaskHideRunnable(this);
    public ArrayList<EditableMask> masks;
    public StickersImageView stickersView;
    public FrameLayout layers;
    public TextView zoomHint;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        masks = requireArguments().getParcelableArrayList(EditableMask.EXTRA);
        FrameLayout root = new FrameLayout(requireContext());
        layers = new FrameLayout(requireContext());
        root.addView(layers);
        // The order of adding is the drawing order: the first mask's photo goes at the bottom,
        // then every mask at half opacity over it, in list order; the photo of a later mask is not
        // added.
        for (int i = 0; i < masks.size(); i++) {
            EditableMask m = masks.get(i);
            if (i == 0) {
                // The cached copy is preferred; the source URI is used only when cache is null.
                addLayer(m.model.uriPair.cache != null ? m.model.uriPair.cache : m.model.uriPair.source.uri);
            }
            addLayer(Utils.parseUri(m.mask.mask)).setAlpha(0.5f);
        }
        stickersView = new StickersImageView(requireContext());
        stickersView.zoomChangeListener = new EditMaskZoomListener(this);
        // Added after the layers, so it draws above them and gets touches first.
        root.addView(stickersView);
        zoomHint = new TextView(requireContext());
        zoomHint.setVisibility(View.GONE);
        root.addView(zoomHint, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }

    private ImageView addLayer(android.net.Uri uri) {
        ImageView image = new ImageView(requireContext());
        image.setContentDescription(String.valueOf(uri));
        layers.addView(image);
        Glide.with(this).load(uri).into(image);
        return image;
    }

    public float getCurrentZoom() {
        // Read from the stickers view, not from state.
        return stickersView.zoom;
    }

    public void applyZoom(float zoom) {
        layers.setScaleX(zoom);
        layers.setScaleY(zoom);
        // Rounded to a whole percent, e.g. a zoom of 1.254 gives 125.4 and shows "125%".
        zoomHint.setText(Math.round(zoom * 100) + "%");
    }

    public void setZoomHintVisible(boolean visible) {
        setMaskVisible(visible);
    }

    public void setMaskVisible(boolean visible) {
        zoomHint.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacks(hideZoomHintRunnable);
        super.onDestroyView();
    }
}
