package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.WebBannerActivity;

/** The web banner screen, held in portrait by the manifest. */
public class WebBannerActivityPortrait extends WebBannerActivity {
}
