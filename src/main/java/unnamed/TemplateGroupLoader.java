/*
 * Looks up the group for a template id through DbHelper and returns it. When the lookup throws, it
 * returns null and logs the id under ResultProgressFragment's tag.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.fragments.ResultProgressFragment;
import com.norvenia.photolab.models.CategoryModel;

import kotlin.jvm.functions.Function0;

public final class TemplateGroupLoader implements Function0 {
    public final Context context;
    public final int templateId;

    public TemplateGroupLoader(Context context, int templateId) {
        this.context = context;
        this.templateId = templateId;
    }

    @Override
    public final Object invoke() {
        CategoryModel model = null;
        try {
            // Any Throwable, including an Error, is caught here, so callers see only a null
            // result.
            model = DbHelper.getInstance(context).getGroup(templateId, null);
        } catch (Throwable e) {
            Log.e(ResultProgressFragment.TAG, "Group not found. templateId : " + templateId);
        }
        return model;
    }
}
