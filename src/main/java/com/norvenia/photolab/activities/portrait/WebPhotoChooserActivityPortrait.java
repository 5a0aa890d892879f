package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.WebPhotoChooserActivity;

/** The web photo chooser held in portrait. */
public class WebPhotoChooserActivityPortrait extends WebPhotoChooserActivity {
}
