package com.norvenia.photolab.controls.tutorial;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.informe.halloween.R;

/** The photo chooser's tutorial that points at the star (save a composition to the collection). */
public class PhotoChooserStarTutorialLayout extends FrameLayout {

    public PhotoChooserStarTutorialLayout(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.photo_chooser_star_tutorial, this, true);
    }
}
