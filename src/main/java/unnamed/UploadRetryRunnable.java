/*
 * One upload attempt for a transport context. It runs an uploader step, then uploads directly if a
 * network is connected or otherwise hands a reschedule section to the uploader. A
 * SynchronizationException passes the next attempt number on instead. The given callback runs
 * after every attempt.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.synchronization.SynchronizationException;

import java.util.Objects;

public final class UploadRetryRunnable implements Runnable {
    public final Uploader uploader;
    public final TransportContext transportContext;
    public final int attemptNumber;
    public final Runnable callback;

    public UploadRetryRunnable(Uploader uploader, TransportContext transportContext, int i, Runnable runnable) {
        this.uploader = uploader;
        this.transportContext = transportContext;
        this.attemptNumber = i;
        this.callback = runnable;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Uploader uploader = this.uploader;
        TransportContext transportContext = this.transportContext;
        int i = this.attemptNumber;
        Runnable runnable = this.callback;
        Objects.requireNonNull(uploader);
        try {
            uploader.f.b(uploader.c::f);
            // getActiveNetworkInfo returns null when there is no default network, which is treated
            // the same as not connected.
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) uploader.a.getSystemService("connectivity")).getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                uploader.a(transportContext, i);
            } else {
                uploader.f.b(new UploadRescheduleSection(uploader, transportContext, i));
            }
        } catch (SynchronizationException unused) {
            // The attempt number goes on incremented; for example a failed attempt 2 passes 3.
            uploader.d.a(transportContext, i + 1);
        } finally {
            // The callback runs in finally, so it runs after success, rescheduling and failure
            // alike.
            runnable.run();
        }
    }
}
