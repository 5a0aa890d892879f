// Stand-in for Audience Network (com.facebook.ads), which no registry serves: only the members the
// app calls. There is no ad network: every load answers "no fill" (AdError.NO_FILL) through the
// SDK's own error callback, posted to the main thread.
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
