/*
 * Sends a one-time install event for an application id through RemoteServiceWrapper, then stores
 * the send time in shared preferences so that later runs skip the send. Each run first returns if
 * crash shielding has disabled OnDeviceProcessingManager. Any throwable is passed to
 * CrashShieldHandler for that class instead of escaping the thread that runs the task.
 */
package unnamed

import android.content.Context
import com.facebook.appevents.ondeviceprocessing.OnDeviceProcessingManager
import com.facebook.appevents.ondeviceprocessing.RemoteServiceWrapper
import com.facebook.internal.instrument.crashshield.CrashShieldHandler

class InstallPingTask(
    val context: Context,
    val sharedPrefsName: String,
    val applicationId: String
) : Runnable {

    override fun run() {
        if (CrashShieldHandler.isObjectCrashing(OnDeviceProcessingManager::class.java)) {
            return
        }
        try {
            val sharedPreferences = this.context.getSharedPreferences(this.sharedPrefsName, 0)
            // The key is scoped per application id: id "123" gives "123pingForOnDevice", so each
            // app id is pinged once.
            val appendString = this.applicationId + "pingForOnDevice"
            // The install event is sent only once; the send time is stored under this key
            if (sharedPreferences.getLong(appendString, 0L) == 0L) {
                // If RemoteServiceWrapper is shielded, the send is skipped but the timestamp is
                // still written below, so the event is never retried for this key.
                if (!CrashShieldHandler.isObjectCrashing(RemoteServiceWrapper::class.java)) {
                    try {
                        RemoteServiceWrapper.a.b(RemoteServiceWrapper.EventType.MOBILE_APP_INSTALL, this.applicationId, emptyList())
                    } catch (th: Throwable) {
                        // A failed send is contained here, so execution still reaches the
                        // timestamp write and the send is not attempted again.
                        CrashShieldHandler.handleThrowable(th, RemoteServiceWrapper::class.java)
                    }
                }
                val edit = sharedPreferences.edit()
                edit.putLong(appendString, System.currentTimeMillis())
                // apply updates the in-memory preferences at once and writes to disk
                // asynchronously.
                edit.apply()
            }
        } catch (th: Throwable) {
            CrashShieldHandler.handleThrowable(th, OnDeviceProcessingManager::class.java)
        }
    }
}
