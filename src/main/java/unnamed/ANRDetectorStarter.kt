/*
 * Runs the ANR detector's process-error check with the ActivityManager from the "activity" system
 * service, unless CrashShieldHandler reports ANRDetector as crashing.
 */
package unnamed

import android.app.ActivityManager
import com.facebook.FacebookSdk
import com.facebook.internal.instrument.anrreport.ANRDetector
import com.facebook.internal.instrument.crashshield.CrashShieldHandler

internal object ANRDetectorStarter : Runnable {
    override fun run() {
        if (CrashShieldHandler.isObjectCrashing(ANRDetector::class.java)) {
            return
        }

        try {
            ANRDetector.checkProcessError(
                FacebookSdk.getApplicationContext().getSystemService("activity") as ActivityManager
            )
        } catch (e: Exception) {
            /* swallow */
        } catch (t: Throwable) {
            // Only throwables that are not Exceptions, such as Errors, reach this clause, because
            // the clause above takes every Exception and ends the run quietly.
            CrashShieldHandler.handleThrowable(t, ANRDetector::class.java)
        }
    }
}
