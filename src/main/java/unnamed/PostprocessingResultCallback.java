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

    public PostprocessingResultCallback(PostprocessingActivity postprocessingActivity) {
        this.activity = postprocessingActivity;
    }

    /**
     * statedData.data may be null, which leads to the fallback below.
     */
    @Override
    public final void onPostExecute(Object obj) {
        PostprocessingActivity postprocessingActivity = this.activity;
        StatedData statedData = (StatedData) obj;
        Objects.requireNonNull(postprocessingActivity);
        ProcessingResultEvent processingResultEvent = (ProcessingResultEvent) statedData.data;
        // Read from the old ResultInfo before it is replaced, so the new one can select the same
        // position.
        ResultInfo.PostprocessingPosition lastResultPosition = postprocessingActivity.mResultInfo.getLastResultPosition();
        if (processingResultEvent != null) {
            TemplateModel templateModel;
            // The first composition step is used as the template. A null or empty list falls
            // through to the fallback.
            if (!UtilsCommon.isEmpty(processingResultEvent.compositionSteps)) {
                templateModel = processingResultEvent.compositionSteps.get(0).templateModel;
            } else {
                templateModel = null;
            }
            // Success needs both a step and a previous position. The results map is then reset to
            // hold only this event, keyed by legacyId.
            if (templateModel != null && lastResultPosition != null) {
                postprocessingActivity.mEditMaskResultEvent = null;
                postprocessingActivity.mResultInfo = new ResultInfo(processingResultEvent);
                postprocessingActivity.mPostprocessingResults.clear();
                postprocessingActivity.mPostprocessingResults.put(templateModel.legacyId, processingResultEvent);
                postprocessingActivity.mResultInfo.select(lastResultPosition, processingResultEvent);
                postprocessingActivity.updateUi();
                return;
            }
        }
        // Otherwise the error goes to m2 and the user returns to the photo chooser with
        // FLAG_ACTIVITY_CLEAR_TOP (67108864 = 0x04000000). updateUi still runs after finish().
        ErrorHandler.handle(postprocessingActivity.getApplicationContext(), PostprocessingActivity.TAG, statedData.error);
        Intent createIntent = NewPhotoChooserActivity.createIntent(postprocessingActivity, postprocessingActivity.mTemplateModel);
        postprocessingActivity.prepareIntent(createIntent);
        createIntent.addFlags(67108864);
        postprocessingActivity.startActivity(createIntent);
        postprocessingActivity.finish();
        postprocessingActivity.updateUi();
    }
}
