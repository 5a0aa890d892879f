/*
 * Builds its view in code as a single ImageView and loads into it, with Glide, the image URI kept
 * in its arguments; newInstance creates it with those arguments.
 */
package com.norvenia.photolab.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.norvenia.stickers.utils.UtilsCommon;

/** The result to post (arg EXTRA_IMAGE_URI), shown as an image. */
public class CompositionPostPreviewFragment extends ToolbarFragment {

    public static final String TAG = UtilsCommon.getTag(CompositionPostPreviewFragment.class.getSimpleName());

    /**
     * All four values go into the arguments as given, nulls included; onCreateView reads only
     * EXTRA_IMAGE_URI.
     */
    public static CompositionPostPreviewFragment newInstance(Uri imageUri, Uri remoteUri, Bundle collageExtras, float aspect) {
        CompositionPostPreviewFragment fragment = new CompositionPostPreviewFragment();
        Bundle args = new Bundle();
        args.putParcelable("EXTRA_IMAGE_URI", imageUri);
        args.putParcelable("EXTRA_REMOTE_URI", remoteUri);
        args.putBundle("EXTRA_COLLAGE", collageExtras);
        args.putFloat("EXTRA_ASPECT", aspect);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView image = new ImageView(inflater.getContext());
        // The view's bounds follow the image's aspect ratio instead of filling the whole
        // container.
        image.setAdjustViewBounds(true);
        image.setId(android.R.id.icon);
        // Glide.with(this) ties the request to this fragment's lifecycle, so loading stops when
        // the fragment is destroyed.
        Glide.with(this).load((Uri) requireArguments().getParcelable("EXTRA_IMAGE_URI")).into(image);
        return image;
    }
}
