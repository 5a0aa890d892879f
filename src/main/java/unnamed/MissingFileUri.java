/*
 * Yields the URI when its path is not an existing regular file, otherwise null.
 */
package unnamed;

import android.net.Uri;

import java.io.File;

import kotlin.jvm.functions.Function0;

public final class MissingFileUri implements Function0 {
    public final Uri uri;

    public MissingFileUri(Uri uri) {
        this.uri = uri;
    }

    @Override
    public final Object invoke() {
        return new File(uri.getPath()).isFile() ? null : uri;
    }
}
