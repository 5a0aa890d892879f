/*
 * Wraps the purchase processor for the banner activity. Before each restore, in-app purchase or
 * subscription is passed to the base class, it logs a purchase-click analytics event with the
 * banner id and placement.
 */
package com.norvenia.photolab.activities;

import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.web.WebActionUriParser;
import com.norvenia.stickers.utils.UtilsCommon;

public class PurchaseActionProcessorWrapper extends WebActionUriParser.ActivitySubscriptionAndPurchaseActionProcessor {

    public final WebBannerActivity.BannerWebViewClient client;

    public PurchaseActionProcessorWrapper(WebBannerActivity.BannerWebViewClient client, String subscriptionSku, String purchaseSku) {
        super(subscriptionSku, purchaseSku);
        this.client = client;
    }

    @Override
    public boolean buyPro() {
        return super.buyPro();
    }

    @Override
    public boolean restore(String src) {
        AnalyticsEvent.webBannerPurchaseClicked(
                client.activity.getApplicationContext(),
                "restore",
                getSubscriptionSku(),
                client.activity.banner.getPlacement(),
                null);
        return super.restore(src);
    }

    @Override
    public boolean purchaseInApp(String product) {

        // The requested product itself is logged as the label.
        AnalyticsEvent.webBannerPurchaseClicked(
                client.activity.getApplicationContext(),
                product,
                getSubscriptionSku(),
                client.activity.banner.getPlacement(),
                null);

        return super.purchaseInApp(product);
    }

    @Override
    public boolean subscribe(String product) {

        // The product label is fixed as ultimate_pro here, whatever product is requested.
        AnalyticsEvent.webBannerPurchaseClicked(
                client.activity.getApplicationContext(),
                "ultimate_pro",
                getSubscriptionSku(),
                client.activity.banner.getPlacement(),
                null);

        return super.subscribe(product);
    }

    @Override
    public BaseActivity resolveActivity() {
        // Null once the activity is dead, so the base processor gets no activity to act on.
        return UtilsCommon.isDead(client.activity) ? null : client.activity;
    }

    @Override
    public String getSubscriptionSku() {
        // Reports the loaded placement's banner id, which is null until a placement result is
        // accepted; the analytics calls above pass this value too.
        return WebBannerActivity.getPlacementData(client.activity);
    }
}
