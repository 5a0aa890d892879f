// Stand-in for Audience Network (com.facebook.ads), which no registry serves: only the members the
// app calls. There is no ad network: every load answers "no fill" (AdError.NO_FILL) through the
// SDK's own error callback, posted to the main thread.
package com.facebook.ads;

import android.content.Context;

public class NativeAd extends NativeAdBase {
    public NativeAd(Context context, String placementId) {
        super(placementId);
    }
}
