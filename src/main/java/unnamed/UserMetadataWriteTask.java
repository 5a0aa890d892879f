/*
 * Persists Crashlytics user metadata to a per-session file when it has changed. The mark on
 * userMetadata.f is checked and cleared under a lock on it. The reference it held is then
 * serialized and written, outside the lock, to the user-data file for the session. Nothing is
 * returned, and write errors are caught and logged when the logger allows, not thrown.
 */
package unnamed;

import android.util.Log;

import com.google.firebase.crashlytics.internal.Logger;
import com.google.firebase.crashlytics.internal.common.CommonUtils;
import com.google.firebase.crashlytics.internal.metadata.MetaDataStore;
import com.google.firebase.crashlytics.internal.metadata.MetaDataStore$1;
import com.google.firebase.crashlytics.internal.metadata.UserMetadata;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.concurrent.Callable;

public final class UserMetadataWriteTask implements Callable {
    public final UserMetadata userMetadata;

    @Override
    public final Object call() {
        try {
            UserMetadata userMetadata = this.userMetadata;
            boolean changed = false;
            String reference = null;
            synchronized (userMetadata.f) {
                if (userMetadata.f.isMarked()) {
                    reference = userMetadata.f.getReference();
                    // Clearing the mark before the write means a failed write is not retried until
                    // the reference is marked again. Holding the lock only for this swap keeps
                    // file I/O outside it.
                    userMetadata.f.set(reference, false);
                    changed = true;
                }
            }
            if (changed) {
                MetaDataStore metaDataStore = userMetadata.a;
                String sessionId = userMetadata.c;
                File file = metaDataStore.b.g(sessionId, "user-data");
                Writer writer = null;
                try {
                    String json = new MetaDataStore$1(reference).toString();
                    writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), MetaDataStore.a));
                    writer.write(json);
                    writer.flush();
                } catch (Exception e) {
                    if (Logger.a.a(6)) {
                        Log.e("FirebaseCrashlytics", "Error serializing user metadata.", e);
                    }
                } finally {
                    // The close runs in finally even when the writer was never created and is
                    // still null, and it passes the failure text along with it.
                    CommonUtils.a(writer, "Failed to close user metadata file.");
                }
            }
            return null;
        } catch (Throwable thrown) {
            // Any unexpected throwable is rethrown unchanged through the generic cast below.
            throw rethrow(thrown);
        }
    }

    public UserMetadataWriteTask(UserMetadata userMetadata) {
        this.userMetadata = userMetadata;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
