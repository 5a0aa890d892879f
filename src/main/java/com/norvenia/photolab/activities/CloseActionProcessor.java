/*
 * Handles two web banner callback actions for the activity behind a BannerWebViewClient: "close"
 * logs the closure and finishes, and "share-to-photolab" finishes with RESULT_OK. Any other action
 * returns false as unhandled.
 */
package com.norvenia.photolab.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.web.WebActionUriParser;
import com.norvenia.stickers.utils.UtilsCommon;

public class CloseActionProcessor implements WebActionUriParser.ActionProcessor {

    public final WebBannerActivity.BannerWebViewClient client;

    public CloseActionProcessor(WebBannerActivity.BannerWebViewClient client) {
        this.client = client;
    }

    @Override
    public boolean process(String action, Uri uri) {
        switch (action) {
            case "close": {
                // A dead activity yields false, so the action is reported as not handled.
                if (UtilsCommon.isDead(client.activity)) return false;

                AnalyticsEvent.webBannerClosed(
                        client.activity.getApplicationContext(),
                        WebBannerActivity.getPlacementData(client.activity),
                        client.activity.banner.getPlacement());
                client.activity.finish();
                // This runs after finish(), which resets the flag to false for the on_launch
                // placement, so after a close action the flag ends up true.
                WebBannerActivity.onLaunchShown = true;
                // Closing this placement also brings MainActivity forward, and CLEAR_TOP removes
                // activities above an existing instance.
                if ("ai-drawing__try-another".equals(client.activity.banner.getPlacement())) {
                    Intent intent = MainActivity.createIntent(client.activity);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    client.activity.startActivity(intent);
                }

                return true;
            }
            case "share-to-photolab":
                if (UtilsCommon.isDead(client.activity)) return false;
                client.activity.setResult(Activity.RESULT_OK);
                client.activity.finish();
                return true;
        }
        return false;
    }
}
