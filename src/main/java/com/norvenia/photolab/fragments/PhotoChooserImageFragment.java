package com.norvenia.photolab.fragments;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.informe.halloween.R;

/** A photo of the chooser's preview; its overlay card (the effect's small preview) has a fixed side. */
public class PhotoChooserImageFragment extends Fragment {

    public static int getOverlaySize(View view) {
        return view.getResources().getDimensionPixelSize(R.dimen.photo_chooser_overlay_size);
    }
}
