/*
 * Drops constructor variants whose result images failed to load. The result is a map from image
 * path to a Boolean load flag, and each variant in the activity's list is checked against it.
 * Failed variants are removed and the activity is told once, at the end, if anything changed. If
 * the variant on screen has failed, the error is reported and the activity closes instead.
 */
package unnamed;

import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.activities.ConstructorActivity;
import com.norvenia.photolab.exceptions.CouldNotOpenImageException;
import com.norvenia.photolab.models.ConstructorModel;
import com.norvenia.photolab.utils.KtUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public final class ConstructorPostExecuteHandler implements KtUtils.OnPostExecute {
    public final ConstructorActivity activity;

    @Override
    public final void onPostExecute(Object result) {
        Map map = (Map) result;
        Objects.requireNonNull(activity);
        if (!UtilsCommon.isDead(activity)) {
            ConstructorModel current = activity.getCurrentModel();
            Iterator<ConstructorModel> iterator = activity.mVariants.iterator();
            boolean removed = false;
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }
                ConstructorModel model = iterator.next();
                // A variant fails only when one of its paths maps to false. A path with no entry,
                // or one mapped to true, passes, and a variant with no paths never fails. Example:
                // paths [a, b] against {a: true, b: false} fail at b.
                boolean hasFailed = true;
                Iterator<String> paths = model.getAllResultsImagesPaths().iterator();
                while (true) {
                    if (paths.hasNext()) {
                        Boolean loaded = (Boolean) map.get(paths.next());
                        if (loaded != null && !loaded.booleanValue()) {
                            break;
                        }
                    } else {
                        hasFailed = false;
                        break;
                    }
                }
                if (hasFailed) {
                    if (current == model) {
                        ErrorHandler.handle(activity.getApplicationContext(), ConstructorActivity.TAG, new CouldNotOpenImageException());
                        activity.finish();
                        return;
                    }
                    // Removing through the iterator keeps the loop valid while the list shrinks.
                    iterator.remove();
                    removed = true;
                }
            }
            if (removed) {
                activity.onVariantsChanged();
            }
        }
    }

    public ConstructorPostExecuteHandler(ConstructorActivity activity) {
        this.activity = activity;
    }
}
