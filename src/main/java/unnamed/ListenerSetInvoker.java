/*
 * Delivers one ListenerSet event to every holder in a copy-on-write set that is not released. When
 * flag is not -1, the flag is first appended to that holder's flag builder. Each invoked holder is
 * marked as needing an iteration-finished event.
 */
package unnamed;

import androidx.tracing.Trace;

import com.google.android.exoplayer2.util.FlagSet;
import com.google.android.exoplayer2.util.ListenerSet;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ListenerSetInvoker implements Runnable {
    public final CopyOnWriteArraySet listeners;
    public final int flag;
    public final ListenerSet.Event event;

    public ListenerSetInvoker(CopyOnWriteArraySet listeners, int flag, ListenerSet.Event event) {
        this.listeners = listeners;
        this.flag = flag;
        this.event = event;
    }

    public final void run() {
        CopyOnWriteArraySet listeners = this.listeners;
        int flag = this.flag;
        ListenerSet.Event event = this.event;
        // A CopyOnWriteArraySet iterator walks a snapshot, so holders added or removed by a
        // listener during this loop do not change this pass.
        Iterator listenerIter = listeners.iterator();
        while (listenerIter.hasNext()) {
            ListenerSet.ListenerHolder holder = (ListenerSet.ListenerHolder) listenerIter.next();
            if (!holder.released) {
                if (flag != -1) {
                    FlagSet.Builder builder = holder.flagsBuilder;
                    Trace.F(!builder.buildCalled);
                    builder.flags.append(flag, true);
                }

                holder.needsIterationFinishedEvent = true;
                event.invoke(holder.listener);
            }
        }
    }
}
