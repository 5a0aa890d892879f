// Stand-in for play-services-ads (com.google.android.gms.ads), which no registry serves: only the
// members the app calls. There is no ad network: every load answers "no fill" through the SDK's own
// failure callback, posted to the main thread as the SDK does.
package com.google.android.gms.ads.admanager;

import com.google.android.gms.ads.AdRequest;

public final class AdManagerAdRequest extends AdRequest {
    public static final class Builder {
        public AdManagerAdRequest build() {
            return new AdManagerAdRequest();
        }
    }
}
