/*
 * Runs inside a synchronization guard's critical section and goes through a map of key to count.
 * For each entry it passes the count, the INVALID_PAYLOD reason and the key to the uploader's
 * field i.i. Keys must be Strings and values Integers, or the casts fail. An empty map makes no
 * calls, and the section always returns null.
 */
package unnamed;

import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class DroppedEventsReporter implements SynchronizationGuard.CriticalSection {
    public final /* synthetic */ Uploader uploader;
    public final /* synthetic */ Map eventCounts;

    @Override // com.google.android.datatransport.runtime.synchronization.SynchronizationGuard.CriticalSection
    public final Object execute() {
        Uploader uploader = this.uploader;
        Map map = this.eventCounts;
        Objects.requireNonNull(uploader);
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            // One call per entry. For example, an entry "a"=3 passes 3, INVALID_PAYLOD and "a"; a
            // null count value fails on intValue().
            uploader.i.i(((Integer) entry.getValue()).intValue(), LogEventDropped.Reason.INVALID_PAYLOD, (String) entry.getKey());
        }
        return null;
    }

    public /* synthetic */ DroppedEventsReporter(Uploader uploader, Map map) {
        this.uploader = uploader;
        this.eventCounts = map;
    }
}
