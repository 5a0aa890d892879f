package com.norvenia.photolab.activities.portrait

import com.norvenia.photolab.activities.NewPhotoChooserActivity

/** The photo chooser held in portrait (the manifest fixes its orientation). */
class NewPhotoChooserActivityPortrait : NewPhotoChooserActivity()
