/*
 * Hands the tracker one of four results: the first query's list when it is not empty; an empty
 * list when InAppPurchaseActivityLifecycleTracker.h is null or the lookup through b or c returns
 * null; the list built by InAppPurchaseEventManager.a from d's output; or null. The fallback
 * yields null when CrashShieldHandler reports InAppPurchaseEventManager as crashing or when any
 * throwable escapes it.
 */
package unnamed

import com.facebook.FacebookSdk
import com.facebook.appevents.iap.InAppPurchaseActivityLifecycleTracker
import com.facebook.appevents.iap.InAppPurchaseEventManager
import com.facebook.internal.instrument.crashshield.CrashShieldHandler

/**
 * A [Runnable] that queries the in-app purchases, falls back to the in-app purchase history
 * when there are none, and hands the result to [InAppPurchaseActivityLifecycleTracker.a].
 */
internal object PurchaseHistoryQueryTask : Runnable {
    override fun run() {
        val context = FacebookSdk.getApplicationContext()
        val inAppPurchases: ArrayList<String> =
            InAppPurchaseEventManager.f(context, InAppPurchaseActivityLifecycleTracker.h)

        // The fallback is triggered by an empty first result; inAppPurchases is declared non-null.
        val purchaseHistoryRecord: ArrayList<String>? = if (inAppPurchases.isEmpty()) {
            val inAppBillingObj = InAppPurchaseActivityLifecycleTracker.h
            if (CrashShieldHandler.isObjectCrashing(InAppPurchaseEventManager::class.java)) {
                null
            } else try {
                var history = ArrayList<String>()
                if (inAppBillingObj != null) {
                    val billingServiceClass = InAppPurchaseEventManager.b(
                        context,
                        "com.android.vending.billing.IInAppBillingService"
                    )
                    // only query the history when the billing service supports it
                    if (billingServiceClass != null
                        && InAppPurchaseEventManager.c(billingServiceClass, "getPurchaseHistory") != null
                    ) {
                        history = InAppPurchaseEventManager.a(
                            InAppPurchaseEventManager.d(context, inAppBillingObj, "inapp")
                        )
                    }
                }
                history
            } catch (e: Throwable) {
                CrashShieldHandler.handleThrowable(e, InAppPurchaseEventManager::class.java)
                // The throwable is handed to CrashShieldHandler first, so a failed fallback still
                // reaches the tracker call below, with null.
                null
            }
        } else {
            inAppPurchases
        }

        InAppPurchaseActivityLifecycleTracker.a(
            InAppPurchaseActivityLifecycleTracker,
            context,
            purchaseHistoryRecord,
            false
        )
    }
}
