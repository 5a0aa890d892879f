package unnamed;

import android.content.Intent;

import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.activities.ResultActivity;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.livedata.StatedData;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.ResultInfo;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.photolab.utils.KtUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;

import java.util.Locale;
import java.util.Objects;

/**
 * Handles the end of a postprocessing run: returns to photo selection on failure, logs analytics
 * and installs the new result on success.
 */
public final class PostprocessingResultCallback2 implements KtUtils.OnPostExecute {
    public final /* synthetic */ ResultActivity activity;
    public final /* synthetic */ ResultInfo resultInfo;
    public final /* synthetic */ Postprocessing.Kind kind;
    public final /* synthetic */ long startTime;

    @Override // com.norvenia.photolab.utils.KtUtils.OnPostExecute
    public final void onPostExecute(Object obj) {
        ResultActivity resultActivity = this.activity;
        long j = this.startTime;
        ResultInfo resultInfo = this.resultInfo;
        Postprocessing.Kind kind = this.kind;
        StatedData<ProcessingResultEvent> statedData = (StatedData) obj;
        Objects.requireNonNull(resultActivity);
        // A null statedData throws here; null data means the run failed.
        ProcessingResultEvent processingResultEvent = (ProcessingResultEvent) statedData.data;
        if (processingResultEvent == null) {
            ErrorHandler.handle(resultActivity.getApplicationContext(), ResultActivity.TAG, statedData.error);
            Intent createIntent = NewPhotoChooserActivity.createIntent(resultActivity, resultActivity.mTemplate);
            resultActivity.prepareIntent(createIntent);
            // 67108864 is Intent.FLAG_ACTIVITY_CLEAR_TOP, so activities above an existing chooser
            // are closed.
            createIntent.addFlags(67108864);
            resultActivity.startActivity(createIntent);
            resultActivity.finish();
        } else {
            // Elapsed milliseconds since startTime; for example, start 1000 and now 3500 log
            // "2500".
            long currentTimeMillis = System.currentTimeMillis() - j;
            ResultInfo.PostprocessingPosition selectedEffectPosition = resultInfo.getSelectedEffectPosition();
            resultActivity.mLastPostprocessingTemplateLegacyId = selectedEffectPosition.effectLegacyId;
            String processingLegacyId = resultActivity.mTemplate.getProcessingLegacyId();
            String effectLegacyId = selectedEffectPosition.effectLegacyId;
            int effectPosition = selectedEffectPosition.effectPosition;
            // Any kind other than EFFECTS logs "gif". Locale.US keeps the lowercasing stable in
            // locales such as Turkish.
            String tabLegacyId = kind == Postprocessing.Kind.EFFECTS ? selectedEffectPosition.getAnalyticsTabLegacyId() : Postprocessing.Kind.GIF.name().toLowerCase(Locale.US);
            AnalyticsEvent.PostprocessingSourceType sourceType = resultActivity.mTemplate instanceof CompositionModel ? AnalyticsEvent.PostprocessingSourceType.COMBO : AnalyticsEvent.PostprocessingSourceType.FX;
            // getLastResultEvent() must be non-null here, or this throws.
            String trackingInfo = resultInfo.getLastResultEvent().trackingInfo;
            String tag = AnalyticsEvent.TAG;
            VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(resultActivity);
            EventParams.Builder builder = EventParams.newBuilder();
            StringHelper.INSTANCE.putEventParams(processingLegacyId, builder, "templateLegacyId", effectLegacyId, "postprocessingTemplateLegacyId");
            builder.build().params.put("postprocessingIndex", Integer.toString(effectPosition));
            builder.build().params.put("processingTime", Long.toString(currentTimeMillis));
            builder.putString("tabLegacyId", AnalyticsEvent.normalizeName(tabLegacyId));
            builder.putString("type", sourceType.value);
            builder.putString("trackingInfo", trackingInfo);
            manager.sendEvent("postprocessing_filter_done", builder.build(), false);
            // Pending return state is cleared before the new event is set.
            resultActivity.mReturnResultInfo = null;
            resultActivity.mReturnPostprocessingKind = null;
            resultActivity.mReturnExtras = null;
            resultActivity.mResultEvent = processingResultEvent;
        }
        // Runs on both paths, including after finish().
        resultActivity.refreshResult();
    }

    public /* synthetic */ PostprocessingResultCallback2(ResultActivity resultActivity, long j, ResultInfo resultInfo, Postprocessing.Kind kind) {
        this.activity = resultActivity;
        this.startTime = j;
        this.resultInfo = resultInfo;
        this.kind = kind;
    }
}
