/*
 * A Handler callback that walks the holders in the listener set's d collection. For each holder
 * whose d flag is false and c flag is true, it hands holder.a and the holder's built flags to the
 * set's c event. The walk stops as soon as listenerSet.b.e(0) is true, and the method always
 * returns true, so the message counts as handled.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.google.android.exoplayer2.util.FlagSet;
import com.google.android.exoplayer2.util.ListenerSet;

import java.util.Iterator;

public final class ListenerSetMessageHandler implements Handler.Callback {
    public final ListenerSet listeners;

    @Override
    public final boolean handleMessage(Message message) {
        ListenerSet listenerSet = this.listeners;
        Iterator iterator = listenerSet.d.iterator();
        while (iterator.hasNext()) {
            ListenerSet.ListenerHolder listenerHolder = (ListenerSet.ListenerHolder) iterator.next();
            ListenerSet.IterationFinishedEvent iterationFinishedEvent = listenerSet.c;
            if (!listenerHolder.d && listenerHolder.c) {
                FlagSet flags = listenerHolder.b.b();
                // The builder is replaced and c is cleared before the event call, so anything
                // recorded during that call goes into a fresh builder.
                listenerHolder.b = new FlagSet.Builder();
                listenerHolder.c = false;
                iterationFinishedEvent.a(listenerHolder.a, flags);
            }
            if (listenerSet.b.e(0)) {
                break;
            }
        }
        return true;
    }

    public ListenerSetMessageHandler(ListenerSet listenerSet) {
        this.listeners = listenerSet;
    }
}
