/*
 * A Function0 that, when invoked, calls loadRecents with 4 on the DbHelper instance for the stored
 * context and returns that result.
 */
package unnamed;

import android.content.Context;

import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.fragments.ResultProgressFragment;

import kotlin.jvm.functions.Function0;

public final class DbHelperLoader implements Function0 {
    public final Context context;

    @Override
    public final Object invoke() {
        return DbHelper.getInstance(context).loadRecents(4);
    }

    public DbHelperLoader(Context context) {
        this.context = context;
    }
}
