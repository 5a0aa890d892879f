/*
 * Each restore, in-app purchase and subscribe request is first reported as a purchase analytics
 * event, and is then passed to the superclass, whose result is returned unchanged. When no
 * activity resolves, tracking is skipped but the request still goes to the superclass. Null or
 * empty skus are logged under a fixed label.
 */
package com.norvenia.photolab.ads.webutils

import android.text.TextUtils
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.web.WebActionUriParser

abstract class AdSubscriptionActionProcessor(
    bannerId: String,
    placement: String,
    val analyticsSource: Int
) : WebActionUriParser.ActivitySubscriptionAndPurchaseActionProcessor(bannerId, placement) {

    /**
     * A null or empty sku is logged as "restore", but the superclass still receives the original
     * sku.
     */
    override fun restore(sku: String?): Boolean {
        resolveActivity()?.let {
            AnalyticsEvent.trackPurchaseAction(
                it,
                if (TextUtils.isEmpty(sku)) "restore" else sku.orEmpty(),
                subscriptionSku,
                purchaseSku,
                analyticsSource
            )
        }
        return super.restore(sku)
    }

    override fun purchaseInApp(productId: String): Boolean {
        resolveActivity()?.let {
            AnalyticsEvent.trackPurchaseAction(
                it,
                productId,
                subscriptionSku,
                purchaseSku,
                analyticsSource
            )
        }
        return super.purchaseInApp(productId)
    }

    /**
     * For example, subscribe(null) logs "ultimate_pro" and then calls super.subscribe(null).
     */
    override fun subscribe(sku: String?): Boolean {
        resolveActivity()?.let {
            AnalyticsEvent.trackPurchaseAction(
                it,
                if (TextUtils.isEmpty(sku)) "ultimate_pro" else sku.orEmpty(),
                subscriptionSku,
                purchaseSku,
                analyticsSource
            )
        }
        return super.subscribe(sku)
    }
}
