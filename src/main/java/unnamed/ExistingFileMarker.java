/*
 * Marks entries of a path-keyed map by setting the value to true, in place, when the key names an
 * existing regular file. It returns that same map; other entries keep their values.
 */
package unnamed;

import com.norvenia.photolab.activities.ConstructorActivity;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

import java.io.File;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.functions.Function0;

public final class ExistingFileMarker implements Function0 {
    public final ConstructorActivity activity;
    public final Map fileMap;

    public ExistingFileMarker(ConstructorActivity activity, Map fileMap) {
        this.activity = activity;
        this.fileMap = fileMap;
    }

    @Override
    public final Object invoke() {
        try {
            for (Map.Entry entry : (Set<Map.Entry>) fileMap.entrySet()) {
                if (new File((String) entry.getKey()).isFile()) {
                    entry.setValue(true);
                }
            }
        } catch (Throwable t) {
            // An exception stops the scan early but is only logged, so the map is returned with
            // only the entries visited so far updated.
            AnalyticsUtils.logException(t, activity.getApplicationContext());
        }

        return fileMap;
    }
}
