/* Stand-in for icepick's runtime (not served by any registry): stores one value type in a Bundle. */
package icepick;

import android.os.Bundle;

public interface Bundler<T> {
    void put(String key, T value, Bundle bundle);

    T get(String key, Bundle bundle);
}
