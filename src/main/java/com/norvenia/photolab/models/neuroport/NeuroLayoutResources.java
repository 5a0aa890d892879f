package com.norvenia.photolab.models.neuroport;

import com.norvenia.photolab.models.CropNRotateModel;

/** A neuro-portrait layout with the result it shows, as the crop of that result. */
public class NeuroLayoutResources {

    public final NeuroLayout layout;
    public final CropNRotateModel cropNRotate;

    public NeuroLayoutResources(NeuroLayout layout, CropNRotateModel cropNRotate) {
        this.layout = layout;
        this.cropNRotate = cropNRotate;
    }

    public CropNRotateModel getCropNRotate() {
        return cropNRotate;
    }
}
