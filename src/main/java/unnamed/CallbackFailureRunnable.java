/*
 * Delivers a failure to a retrofit Callback as a Runnable, so whichever executor runs it decides
 * the thread onFailure runs on. All three values are captured at construction and read once in
 * run.
 */
package unnamed;

import retrofit2.Callback;
import retrofit2.DefaultCallAdapterFactory$ExecutorCallbackCall$1;

public final class CallbackFailureRunnable implements Runnable {
    public final DefaultCallAdapterFactory$ExecutorCallbackCall$1 delegate;
    public final Callback callback;
    public final Throwable throwable;

    public CallbackFailureRunnable(DefaultCallAdapterFactory$ExecutorCallbackCall$1 delegate, Callback callback, Throwable th) {
        this.delegate = delegate;
        this.callback = callback;
        this.throwable = th;
    }

    @Override // java.lang.Runnable
    public final void run() {
        DefaultCallAdapterFactory$ExecutorCallbackCall$1 delegate = this.delegate;
        Callback callback = this.callback;
        Throwable th = this.throwable;
        // The callback receives the call held by the delegate's this$0 field, not the delegate
        // itself, along with the stored throwable.
        callback.onFailure(delegate.this$0, th);
    }
}
