package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.WebShareActivity;

/** The web share screen, held in portrait. */
public class WebShareActivityPortrait extends WebShareActivity {
}
