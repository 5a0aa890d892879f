package com.norvenia.photolab.fragments;

/** What a tap on a tag of the image web search reaches: the chooser whose search it starts. */
public class PhotoChooserWebTagClickHandler {

    public final PhotoChooserPagerFragment photoChooserFragment;

    public PhotoChooserWebTagClickHandler(PhotoChooserPagerFragment photoChooserFragment) {
        this.photoChooserFragment = photoChooserFragment;
    }
}
