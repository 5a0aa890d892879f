package unnamed;

import com.norvenia.photolab.activities.CompositionPostActivity;
import com.norvenia.photolab.utils.KtUtils;
import com.norvenia.stickers.utils.UtilsCommon;

public final class CompositionFileCheckCallback implements KtUtils.OnPostExecute<Throwable> {
    public final CompositionPostActivity activity;

    public CompositionFileCheckCallback(CompositionPostActivity activity) {
        this.activity = activity;
    }

    /** The result file is gone (null: it exists): there is nothing left to post. */
    @Override
    public void onPostExecute(Throwable error) {
        if (error != null && !UtilsCommon.isDead(activity)) activity.finish();
    }
}
