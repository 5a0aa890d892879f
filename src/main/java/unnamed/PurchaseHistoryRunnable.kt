/*
 * Calls the billing wrapper's e for the "inapp" type with queryPurchaseHistoryRunnable, behind
 * CrashShieldHandler's crashing check for InAppPurchaseBillingClientWrapper.
 */
package unnamed

import com.facebook.appevents.iap.InAppPurchaseBillingClientWrapper
import com.facebook.internal.instrument.crashshield.CrashShieldHandler
import java.util.ArrayList

class PurchaseHistoryRunnable (
    private val billingClientWrapper: InAppPurchaseBillingClientWrapper,
    private val queryPurchaseHistoryRunnable: Runnable
) : Runnable {

    override fun run() {
        if (CrashShieldHandler.isObjectCrashing(InAppPurchaseBillingClientWrapper::class.java)) {
            return
        }

        try {
            // e receives a new ArrayList copied from x rather than x itself, and any throwable
            // goes to CrashShieldHandler.
            billingClientWrapper.e(
                "inapp",
                ArrayList(billingClientWrapper.x),
                queryPurchaseHistoryRunnable
            )
        } catch (th: Throwable) {
            CrashShieldHandler.handleThrowable(th, InAppPurchaseBillingClientWrapper::class.java)
        }
    }

}
