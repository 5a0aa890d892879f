/*
 * Gives the photo chooser pager a screen of its own. onCreateView makes a bare FrameLayout
 * carrying the pager container id, onViewCreated puts a PhotoChooserPagerFragment into it, and
 * getPagerFragment finds that child again by its tag.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.informe.halloween.R;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.stickers.utils.UtilsCommon;

/** The photo chooser's gallery pager inside a screen of its own (the web photo chooser). */
public class ConstructorPhotoChooserFragment extends Fragment {

    public static final String TAG = UtilsCommon.getTag(ConstructorPhotoChooserFragment.class.getSimpleName());

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(requireContext());
        // The child transaction below targets this container by its id, so the id must be set.
        frame.setId(R.id.photo_chooser_pager_container);
        return frame;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // After recreation the child fragment manager restores the pager itself, so a new one is
        // added only when none is found by tag.
        if (getPagerFragment() == null) {
            TemplateModel template = requireArguments().getParcelable(TemplateModel.EXTRA);
            // commitNow makes the pager visible to getPagerFragment as soon as this returns.
            getChildFragmentManager().beginTransaction().replace(R.id.photo_chooser_pager_container,
                    PhotoChooserPagerFragment.newInstance(template, null, null, true), PhotoChooserPagerFragment.TAG).commitNow();
        }
    }

    @Nullable
    public PhotoChooserPagerFragment getPagerFragment() {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(PhotoChooserPagerFragment.TAG);
        // Returns null when no child has the tag or the child has another type.
        return fragment instanceof PhotoChooserPagerFragment ? (PhotoChooserPagerFragment) fragment : null;
    }
}
