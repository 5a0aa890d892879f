/*
 * A value type naming an ad provider and an ad unit id. Two sources are equal when both strings
 * match, with null matching null, so a source can key maps and sets.
 */
package com.norvenia.photolab.models;

import android.text.TextUtils;

/** Where native ad cells come from: the provider ("admob", ...) and its ad unit id. */
public class AdSource {

    public final String adsProvider;
    public final String adsId;

    public AdSource(String adsProvider, String adsId) {
        this.adsProvider = adsProvider;
        this.adsId = adsId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AdSource)) return false;
        AdSource that = (AdSource) o;
        return TextUtils.equals(adsProvider, that.adsProvider) && TextUtils.equals(adsId, that.adsId);
    }

    @Override
    public int hashCode() {
        // Null fields hash as 0, which keeps this consistent with equals treating two nulls as
        // equal.
        return 31 * (adsProvider != null ? adsProvider.hashCode() : 0) + (adsId != null ? adsId.hashCode() : 0);
    }
}
