// Stand-in for play-services-ads (com.google.android.gms.ads), which no registry serves: only the
// members the app calls. There is no ad network: every load answers "no fill" through the SDK's own
// failure callback, posted to the main thread as the SDK does.
package com.google.android.gms.ads.nativead;

public final class NativeAdOptions {
    public static final int ADCHOICES_TOP_LEFT = 0;
    public static final int ADCHOICES_TOP_RIGHT = 1;

    public static final class Builder {
        public Builder setAdChoicesPlacement(int placement) {
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
