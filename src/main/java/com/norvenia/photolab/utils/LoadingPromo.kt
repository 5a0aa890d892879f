/*
 * Holds a fixed promo link and a five-second delay as Java-visible constants.
 */
package com.norvenia.photolab.utils

object LoadingPromo {
    private val TAG = KtUtils.getTag(LoadingPromo::class)
    @JvmField
    val PROMO_URL = "https://promo.example?utm_source=pla"
    @JvmField
    val PROMO_DELAY_MS = 5_000L
}
