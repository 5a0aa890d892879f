/*
 * Adapts the neuro-portrait processor to the banner activity. Launch tracking uses the activity's
 * own photo chooser flag, which openChooserOrFinish also checks, so both paths see the same state.
 */
package com.norvenia.photolab.activities;

import android.content.Context;

import com.norvenia.photolab.utils.web.WebActionUriParser;

public class NeuroPortraitActionWrapper extends WebActionUriParser.NeuroPortraitActionProcessor {

    public final WebBannerActivity.BannerWebViewClient client;

    public NeuroPortraitActionWrapper(WebBannerActivity.BannerWebViewClient client, Context context, String placement) {
        super(context, placement);
        this.client = client;
    }

    @Override
    public boolean isLaunched() {
        return client.activity.isPhotoChooserLaunched();
    }

    @Override
    public void markLaunched() {
        client.activity.markPhotoChooserLaunched();
    }

    @Override
    public void launchPhotoChooser() {
        // Set before finishing because finish() reads resultOk and reports result 1 in the
        // tutorial-closed event.
        client.activity.resultOk = true;
        super.launchPhotoChooser();
        client.activity.finish();
    }
}
