package unnamed

import android.os.Process

/** Ends the app's process so that its next start reads the changed debug settings. */
class RestartAppRunnable : Runnable {
    override fun run() {
        Process.killProcess(Process.myPid())
    }
}
