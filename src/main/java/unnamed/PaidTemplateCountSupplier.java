/*
 * Returns the number of templates whose pricing is not 'free'. The count is queried once and
 * cached in the static DbHelper.paidTemplateCount, so later calls skip the database.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norvenia.photolab.db.DbHelper;
import com.norvenia.stickers.utils.UtilsCommon;

import kotlin.jvm.functions.Function0;

public final class PaidTemplateCountSupplier implements Function0 {
    public final Context context;
    public PaidTemplateCountSupplier(Context context) {
        this.context = context;
    }

    @Override
    public final Object invoke() {
        Integer count = DbHelper.paidTemplateCount;
        // Double-checked: the unlocked read skips the lock once a value is cached, and the second
        // read inside the lock stops two threads from both querying.
        if (count == null) {
            synchronized (DbHelper.paidTemplateCountLock) {
                count = DbHelper.paidTemplateCount;
                if (count == null) {
                    SQLiteDatabase db = DbHelper.getInstance(context).openHelper.getReadableDatabase();
                    Cursor cursor = null;
                    int result;
                    try {
                        cursor = db.rawQuery("select count(*) from templates where pricing != 'free'",
                                null);
                        cursor.moveToFirst();
                        result = cursor.getInt(0);
                    } catch (Throwable e) {
                        // -1 marks a failed query
                        result = -1;
                    } finally {
                        UtilsCommon.closeSilently(cursor);
                    }
                    // The failure value -1 is cached too, so later calls do not retry a failed
                    // query.
                    count = DbHelper.paidTemplateCount = result;
                }
            }
        }
        // Returns the cached count: 5 paid rows give 5, no paid rows give 0, a failed
        // query gives -1.
        return count.intValue();
    }
}
