package com.norvenia.stickers.utils

import android.graphics.RectF
import com.android.billingclient.api.BillingClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UtilsCommonTest {

    @Test
    fun adsAndProStickersFollowTheOwnedSubscription() {
        val context = RuntimeEnvironment.getApplication()
        assertFalse(UtilsCommon.shouldPreventAds(context) || Utils.isPro(context))
        BillingClient.ownForTest("utils_common_test_subs", BillingClient.SkuType.SUBS)
        try {
            assertTrue(UtilsCommon.shouldPreventAds(context) && Utils.isPro(context))
        } finally {
            BillingClient.clearForTest()
        }
    }

    @Test
    fun normalizedCropRectSurvivesItsStringForm() {
        val rect = RectF(0.1f, 0.25f, 0.9f, 1f)
        assertEquals(rect, UtilsCommon.parseRect(UtilsCommon.rectToString(rect)))
    }
}
