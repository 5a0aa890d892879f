/*
 * The test sends three purchase entry points of BaseActivity to the billing client and checks that
 * nothing is recorded as bought. subscribe and buyPro both launch the pro subscription, while
 * purchaseInApp launches the named in-app SKU. Every launch answers BILLING_UNAVAILABLE, so no
 * subscription SKU is stored and no in-app purchase can be queried.
 */
package com.norvenia.photolab.activities

import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.norvenia.photolab.models.SubscriptionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {

    /**
     * A minimal subclass that records the response code of every onPurchasesUpdated call in the
     * order the calls arrive.
     */
    class Shop : BaseActivity() {
        val answers = mutableListOf<Int>()
        override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
            answers += result.responseCode
        }
    }

    @Test
    fun purchaseReachesBillingAndStaysUnpaid() {
        val shop = Robolectric.buildActivity(Shop::class.java).setup().get()

        shop.subscribe("banner_1", "pro_placement")
        shop.buyPro("pro_placement")
        shop.purchaseInApp("effect_pack", null, "pro_placement")
        // Lets the queued billing callbacks reach Shop before the answers are checked.
        shadowOf(Looper.getMainLooper()).idle()

        // takeLast(3) keeps only this test's three launches, because the list can also hold
        // launches from earlier tests.
        val flows = BillingClient.launchedForTest().takeLast(3).map { it.sku to it.skuType }
        val pro = BaseActivity.PRO_SUBSCRIPTION to BillingClient.SkuType.SUBS
        assertEquals(listOf(pro, pro,
            "effect_pack" to BillingClient.SkuType.INAPP), flows)
        assertEquals(List(3) { BillingClient.BillingResponseCode.BILLING_UNAVAILABLE }, shop.answers)
        assertNull(SubscriptionState.getSku(shop))
        assertTrue(BillingClient.newBuilder(shop).build().queryPurchases(BillingClient.SkuType.INAPP).purchasesList.isEmpty())
    }
}
