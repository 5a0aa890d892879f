/*
 * Runs MetadataIndexer's a.a() and sets b when ad tracking is not limited, reading attribution
 * identifiers from the SDK application context. Crash shielding gates the run and absorbs any
 * throwable.
 */
package unnamed

import com.facebook.FacebookSdk
import com.facebook.appevents.aam.MetadataIndexer
import com.facebook.internal.AttributionIdentifiers
import com.facebook.internal.instrument.crashshield.CrashShieldHandler

object MetadataIndexerInitTask : Runnable {

    override fun run() {
        if (CrashShieldHandler.isObjectCrashing(MetadataIndexer::class.java)) {
            return
        }
        try {
            val fb = FacebookSdk.getApplicationContext()
            val identifiers = AttributionIdentifiers.Companion.getAttributionIdentifiers(fb)
            val restrictedString = identifiers?.isTrackingLimited
            // Null identifiers give null, which is not true, so only an explicit true skips the
            // indexer.
            if (restrictedString != true) {
                MetadataIndexer.a.a()
                // b is set only after a.a() returns without throwing.
                MetadataIndexer.b = true
            }
        } catch (th: Throwable) {
            CrashShieldHandler.handleThrowable(th, MetadataIndexer::class.java)
        }
    }
}
