/*
 * Passes the host view to the observer's b method only when it is an EditText, with crash
 * shielding for MetadataViewObserver around the call.
 */
package unnamed

import android.view.View
import android.widget.EditText
import com.facebook.appevents.aam.MetadataViewObserver
import com.facebook.internal.instrument.crashshield.CrashShieldHandler

class MetadataViewTask(val hostView: View, val observer: MetadataViewObserver) :
    Runnable {
    override fun run() {
        if (CrashShieldHandler.isObjectCrashing(MetadataViewObserver::class.java)) {
            return
        }
        try {
            // Other view types are ignored, and the smart cast lets hostView be passed as an
            // EditText.
            if (this.hostView is EditText) {
                this.observer.b(this.hostView)
            }
        } catch (th: Throwable) {
            CrashShieldHandler.handleThrowable(th, MetadataViewObserver::class.java)
        }
    }
}
