/*
 * Loads AdMob interstitials only for settings of type "smart_interstitial" from provider "admob",
 * and otherwise reuses AdMobInterstitialAd's loading. Each load result is written to the shared
 * smartFsRef: "1" on success and "0" on failure. A failure while offline leaves the previous value
 * unchanged.
 */
package com.norvenia.photolab.ads.interstitial

import android.content.Context
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.stickers.utils.UtilsCommon
import java.security.InvalidParameterException

class AdMobSmartInterstitialAd(context: Context, adSettings: Settings.Ads.AdSettings, from: String, id: Int)
    : AdMobInterstitialAd(context, adSettings, from, id) {

    override fun getTag(): String = TAG

    override fun onLoadFailed(code: Int?, description: String?) {
        super.onLoadFailed(code, description)
        if (UtilsCommon.isOnline(context)) {
            AnalyticsDeviceInfo.smartFsRef.set("0")
        }
    }

    override fun onLoaded() {
        super.onLoaded()
        AnalyticsDeviceInfo.smartFsRef.set("1")
    }

    override fun validateSettings() {
        // Both checks ignore case, so a type of "Smart_Interstitial" with provider "AdMob" passes.
        // Any other pair throws, and the message names the id, type and provider.
        if (!"smart_interstitial".equals(adSettings.type, ignoreCase = true)
            || !"admob".equals(adSettings.provider, ignoreCase = true))
            throw InvalidParameterException("This loader can't load ad (id=" + adSettings.id + ", type=" + adSettings.type + ", provider=" + adSettings.provider + ")")
    }

    companion object {
        @JvmField
        val TAG: String = KtUtils.getTag(AdMobSmartInterstitialAd::class)
    }

}
