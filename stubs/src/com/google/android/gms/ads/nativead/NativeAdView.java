// Stand-in for play-services-ads (com.google.android.gms.ads), which no registry serves: only the
// members the app calls. There is no ad network: every load answers "no fill" through the SDK's own
// failure callback, posted to the main thread as the SDK does.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.widget.FrameLayout;

public final class NativeAdView extends FrameLayout {
    private MediaView mediaView;
    private NativeAd nativeAd;

    public NativeAdView(Context context) {
        super(context);
    }

    public void setMediaView(MediaView mediaView) {
        this.mediaView = mediaView;
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }
}
