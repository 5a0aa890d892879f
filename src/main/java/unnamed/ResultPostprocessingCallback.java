/*
 * Completes a postprocessing run on the result screen. If the result has no data, it reports the
 * error, opens the photo chooser for the current template and finishes. If data is present, it
 * sends a postprocessing_filter_done analytics event with timing and selection details, clears the
 * pending return fields and stores the new result event. Both paths then call refreshResult on the
 * activity.
 */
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

public final class ResultPostprocessingCallback implements KtUtils.OnPostExecute {
    public final ResultActivity activity;
    public final ResultInfo resultInfo;
    public final Postprocessing.Kind kind;
    /**
     * Wall-clock milliseconds, as the subtraction against System.currentTimeMillis requires.
     */
    public final long startTime;

    @Override
    public final void onPostExecute(Object obj) {
        StatedData<ProcessingResultEvent> statedData = (StatedData) obj;
        Objects.requireNonNull(activity);
        ProcessingResultEvent processingResultEvent = statedData.data;
        // Missing data is the failure signal whatever the state says; the error object is only
        // passed on to the handler.
        if (processingResultEvent == null) {
            ErrorHandler.handle(activity.getApplicationContext(), ResultActivity.TAG, statedData.error);
            Intent createIntent = NewPhotoChooserActivity.createIntent(activity, activity.mTemplate);
            // prepareIntent runs before the flag is added and the chooser is started.
            activity.prepareIntent(createIntent);
            // Activities above an existing chooser are closed.
            createIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(createIntent);
            activity.finish();
        } else {
            // Elapsed time since the caller's stamp; for example, a start of 1000 and a now of
            // 3500 give 2500 ms.
            long currentTimeMillis = System.currentTimeMillis() - startTime;
            ResultInfo.PostprocessingPosition selectedEffectPosition = resultInfo.getSelectedEffectPosition();
            // The selected effect's legacy id is stored on the activity before the analytics
            // fields are gathered.
            activity.mLastPostprocessingTemplateLegacyId = selectedEffectPosition.effectLegacyId;
            String processingLegacyId = activity.mTemplate.getProcessingLegacyId();
            String effectLegacyId = selectedEffectPosition.effectLegacyId;
            int effectPosition = selectedEffectPosition.effectPosition;
            // EFFECTS uses the selection's analytics tab id. Any other kind, including null,
            // reports the lowercased GIF name, "gif".
            String tabLegacyId = kind == Postprocessing.Kind.EFFECTS ? selectedEffectPosition.getAnalyticsTabLegacyId() : Postprocessing.Kind.GIF.name().toLowerCase(Locale.US);
            // Composition templates are reported as COMBO and all other templates as FX.
            AnalyticsEvent.PostprocessingSourceType sourceType = activity.mTemplate instanceof CompositionModel ? AnalyticsEvent.PostprocessingSourceType.COMBO : AnalyticsEvent.PostprocessingSourceType.FX;
            // getLastResultEvent() must not be null here, or reading trackingInfo throws.
            String trackingInfo = resultInfo.getLastResultEvent().trackingInfo;
            VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(activity);
            EventParams.Builder builder = EventParams.newBuilder();
            StringHelper.INSTANCE.putEventParams(processingLegacyId, builder, "templateLegacyId", effectLegacyId, "postprocessingTemplateLegacyId");
            builder.build().params.put("postprocessingIndex", Integer.toString(effectPosition));
            builder.build().params.put("processingTime", Long.toString(currentTimeMillis));
            // The tab id goes through normalizeName before it is stored.
            builder.putString("tabLegacyId", AnalyticsEvent.normalizeName(tabLegacyId));
            builder.putString("type", sourceType.value);
            builder.putString("trackingInfo", trackingInfo);
            manager.sendEvent("postprocessing_filter_done", builder.build(), false);
            // These return fields are cleared only on the success path; the failure path finishes
            // the activity instead.
            activity.mReturnResultInfo = null;
            activity.mReturnPostprocessingKind = null;
            activity.mReturnExtras = null;
            // The new event replaces the old one before refreshResult reads the activity state.
            activity.mResultEvent = processingResultEvent;
        }
        // Runs on both paths, on the failure path after finish() has been called.
        activity.refreshResult();
    }

    public ResultPostprocessingCallback(ResultActivity activity, long startTime, ResultInfo resultInfo, Postprocessing.Kind kind) {
        this.activity = activity;
        this.startTime = startTime;
        this.resultInfo = resultInfo;
        this.kind = kind;
    }
}
