/* Stand-in for Google Play Billing (see BillingClient): an owned purchase. */
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    private final String sku;
    final String skuType;

    /**
     * Unlike the library's, built from sku and type, not purchase JSON and signature.
     */
    Purchase(String sku, String skuType) {
        this.sku = sku;
        this.skuType = skuType;
    }

    public String getSku() {
        return sku;
    }

    public static final class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchases;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
            this.billingResult = billingResult;
            this.purchases = purchases;
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
