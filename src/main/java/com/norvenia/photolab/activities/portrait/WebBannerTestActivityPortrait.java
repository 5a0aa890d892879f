package com.norvenia.photolab.activities.portrait;

/** The web banner screen opened for a banner chosen by id ("Test_<id>"), held in portrait. */
public class WebBannerTestActivityPortrait extends WebBannerActivityPortrait {
}
