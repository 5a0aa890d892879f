package com.norvenia.photolab.ads

import com.norvenia.photolab.models.config.Settings

/**
 * The ad unit of a slot, with the units that stand in for it when it fails (siblings, in order).
 * A sticky unit is retried itself after a failure.
 */
class ChildAdSettings : Settings.Ads.AdSettings() {
    @JvmField
    var sticky: Boolean = false
    @JvmField
    var siblings: Array<Settings.Ads.AdSettings> = emptyArray()
}
