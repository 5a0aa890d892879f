/*
 * A cursor callback for SQLiteEventStore that walks the rows and hands each one to the store with
 * the MAX_RETRIES_REACHED drop reason.
 */
package unnamed;

import android.database.Cursor;

import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;

import java.util.Objects;

public final class ExpiredEventsMarker implements SQLiteEventStore.Function {
    public final SQLiteEventStore eventStore;

    public ExpiredEventsMarker(SQLiteEventStore sQLiteEventStore) {
        this.eventStore = sQLiteEventStore;
    }

    @Override // com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore.Function
    public final Object apply(Object obj) {
        SQLiteEventStore sQLiteEventStore = this.eventStore;
        Cursor cursor = (Cursor) obj;
        Objects.requireNonNull(sQLiteEventStore);
        // moveToNext starts before the first row, so an empty cursor runs no iterations and the
        // method just returns null.
        while (cursor.moveToNext()) {
            int i = cursor.getInt(0);
            String string = cursor.getString(1);
            // Column 0 is read as an int and column 1 as a string; the query that built the cursor
            // must select them in that order.
            sQLiteEventStore.i(i, LogEventDropped.Reason.MAX_RETRIES_REACHED, string);
        }
        return null;
    }
}
