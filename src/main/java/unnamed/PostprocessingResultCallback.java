/*
 * Handles the finished postprocessing task. A usable result replaces the activity's result state
 * with that one event and reselects the previous position. A missing result, template or position
 * reports the error and sends the user back to the photo chooser.
 */
package unnamed;

import android.content.Intent;

import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.activities.PostprocessingActivity;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.livedata.StatedData;
import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.ResultInfo;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.KtUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Objects;

public final class PostprocessingResultCallback implements KtUtils.OnPostExecute {
    public final PostprocessingActivity activity;

    public PostprocessingResultCallback(PostprocessingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPostExecute(Object result) {
        StatedData statedData = (StatedData) result;
        Objects.requireNonNull(activity);
        ProcessingResultEvent processingResultEvent = (ProcessingResultEvent) statedData.data;
        // The last position is read from the old ResultInfo before it is replaced further down,
        // and is reused to reselect it.
        ResultInfo.PostprocessingPosition lastResultPosition = activity.mResultInfo.getLastResultPosition();
        if (processingResultEvent != null) {
            TemplateModel templateModel;
            if (!UtilsCommon.isEmpty(processingResultEvent.compositionSteps)) {
                // The template comes from the first composition step only; a null or empty step
                // list leaves it null and leads to the error path.
                templateModel = processingResultEvent.compositionSteps.get(0).templateModel;
            } else {
                templateModel = null;
            }
            if (templateModel != null && lastResultPosition != null) {
                activity.mEditMaskResultEvent = null;
                activity.mResultInfo = new ResultInfo(processingResultEvent);
                activity.mPostprocessingResults.clear();
                // After clear, the map holds only this result, keyed by the template's legacyId.
                activity.mPostprocessingResults.put(templateModel.legacyId, processingResultEvent);
                activity.mResultInfo.select(lastResultPosition, processingResultEvent);
                activity.updateUi();
                return;
            }
        }
        // Otherwise the error goes to ErrorHandler and the user returns to the photo chooser with
        // FLAG_ACTIVITY_CLEAR_TOP. updateUi still runs after finish().
        ErrorHandler.handle(activity.getApplicationContext(), PostprocessingActivity.TAG, statedData.error);
        Intent createIntent = NewPhotoChooserActivity.createIntent(activity, activity.mTemplateModel);
        // The intent is prepared by the activity before the flag is added, and CLEAR_TOP drops
        // activities above an existing chooser.
        activity.prepareIntent(createIntent);
        createIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(createIntent);
        activity.finish();
        activity.updateUi();
    }
}
