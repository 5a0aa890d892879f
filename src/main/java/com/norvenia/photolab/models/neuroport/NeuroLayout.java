package com.norvenia.photolab.models.neuroport;

/**
 * A neuro-portrait layout: the result placed on a background at an angle. A draggable layout lets
 * the user slide the result up to rangeFrom along that angle.
 */
public class NeuroLayout {

    public int id;
    public String previewUrl;
    public int angle;
    public float rangeFrom;
    public boolean draggable;

    public boolean isDraggable() {
        return draggable;
    }
}
