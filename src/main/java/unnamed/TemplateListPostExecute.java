/*
 * Appends each loaded template that is neither processed nor pending to the fragment's pending
 * list, then refreshes; a null result does nothing.
 */
package unnamed;

import com.norvenia.photolab.fragments.ResultProgressFragment;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.KtUtils;

import java.util.List;

public final class TemplateListPostExecute implements KtUtils.OnPostExecute {
    public final ResultProgressFragment fragment;

    public TemplateListPostExecute(ResultProgressFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onPostExecute(Object result) {
        List<TemplateModel> templates = (List<TemplateModel>) result;

        if (templates != null) {
            for (TemplateModel template : templates) {
                // Pending is checked after each add, so a template listed twice in the result is
                // added only once.
                if (!fragment.processedTemplates.contains(template) && !fragment.pendingTemplates.contains(template)) {
                    fragment.pendingTemplates.add(template);
                }
            }

            fragment.refreshTemplates();
        }
    }
}
