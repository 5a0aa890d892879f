/*
 * Static helpers for saving and sharing a result. shareDownloadedResult starts the download and
 * then shows at most one follow-up (a resubscribe dialog, an interstitial or a Pro banner), chosen
 * from Settings counters and the shared AdPreloadManager. buildShareFileName, createShareIntent
 * and attachStream build the file name and ACTION_SEND intent. logShareAnalytics sends one event
 * shape per model type, plus a post-processing event for compositions and plain processing
 * results.
 */
package com.norvenia.photolab.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import com.informe.halloween.R;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.ads.AdPreloadManager;
import com.norvenia.photolab.ads.interstitial.AdMobInterstitialAd;
import com.norvenia.photolab.ads.interstitial.InterstitialAd;
import com.norvenia.photolab.doll.DollActivity;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.fragments.ResubscribeDialogFragment;
import com.norvenia.photolab.models.AppShareItem;
import com.norvenia.photolab.models.Banner;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.ConstructorModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.models.neuroport.NeuroPortraitHelper;
import com.norvenia.photolab.services.download.DownloadInputData;
import com.norvenia.photolab.services.download.DownloadUniqueId;
import com.norvenia.photolab.services.download.DownloadViewModel;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;

import unnamed.BannerShowCallback;

public class ShareActivityHelper {

    public static final String TAG = UtilsCommon.getTag(ShareActivityHelper.class.getSimpleName());

    /**
     * When shareDownload is true, no counter or ad rule runs and only the download starts. The
     * third DownloadInputData flag is true only for a plain download with no interstitial and no
     * Pro banner.
     */
    public static void shareDownloadedResult(final BaseActivity activity, DownloadViewModel downloadViewModel, DownloadUniqueId uniqueId,
                                             final Uri originalUri, boolean shareDownload, Uri media) {
        Context context = activity.getApplicationContext();
        InterstitialAd adMobInterstitialAd = null;
        boolean showResubscribe = false;
        boolean showGoPro = false;

        if (!shareDownload) {
            // The count returned here drives all three Settings checks below.
            int count = Settings.increaseDownloadCounter(context);

            showResubscribe = Settings.isShowResubscribePostdownload(context, count);

            if (!showResubscribe) {
                AdPreloadManager ads = (AdPreloadManager) AdHelper.getAdManager(activity);

                // An interstitial qualifies only when loaded and not expired, and then when either
                // its unit id matches the post-download smart id, which skips the count rule, or
                // Settings allows one for this count.
                if (ads.interstitial != null && ads.interstitial.isLoaded() && ads.interstitial.isNotExpired()) {
                    String postDownloadSmartId = Settings.getPostDownloadSmartInterstitialId(ads.context);

                    if (TextUtils.equals(ads.interstitial.settings.unitId, postDownloadSmartId)
                            || Settings.isShowPostdownloadInterstitial(ads.context, count))
                        adMobInterstitialAd = ads.interstitial;
                }

                // The Pro banner is considered only when no interstitial was picked.
                if (adMobInterstitialAd == null)
                    showGoPro = Settings.isShowPostdownloadGoProBanner(context, count);
            }
        }

        downloadViewModel.download(new DownloadInputData(uniqueId, originalUri,
                adMobInterstitialAd == null && !showGoPro && !shareDownload,
                shareDownload, media));

        // The download has already started, so the follow-up runs alongside it; priority is
        // resubscribe, then interstitial, then Pro banner.
        if (showResubscribe) {
            ResubscribeDialogFragment.show(activity);
        } else if (adMobInterstitialAd instanceof AdMobInterstitialAd) {
            ((AdMobInterstitialAd) adMobInterstitialAd).show(activity, new InterstitialAd.Callback() {
                @Override
                public void onClosed() {
                    // The activity may be gone when the ad closes, so the counter and preload run
                    // only while it is alive.
                    if (activity.isFinishingOrDestroyed()) {
                        return;
                    }
                    AdPreloadManager ads = (AdPreloadManager) AdHelper.getAdManager(activity);
                    ads.shownInterstitialCount++;
                    ads.preload("interstitial");
                }
            });
        } else if (showGoPro) {
            Banner mBanner = new Banner("postdownload", context);
            // isActiveToShow runs through KtUtils.executeAsyncOnLifecycle under the key
            // isActivePostdownload, and BannerShowCallback receives its result.
            KtUtils.executeAsyncOnLifecycle("isActivePostdownload", activity,
                    () -> mBanner.isActiveToShow(context), new BannerShowCallback(activity, context, mBanner));

            // The banner takes the interstitial's place, so it raises shownInterstitialCount and
            // starts preloading the next interstitial.
            AdPreloadManager ads = (AdPreloadManager) AdHelper.getAdManager(activity);
            ads.shownInterstitialCount++;
            ads.preload("interstitial");
        }
    }

    /**
     * Extension is .gif for GIF, .mp4 for VIDEO and .jpg otherwise. Example: title My Cool Art!
     * becomes My_Cool_Art!, then My_Cool_Art after dropping characters other than letters, digits,
     * underscore and hyphen, giving ArtBot_My_Cool_Art_<timestamp>.jpg. The "__" replacement makes
     * one pass, so three underscores in a row end as two.
     */
    public static String buildShareFileName(TemplateModel model, ProcessingResultEvent.Kind kind) {
        String extension;
        if (kind == ProcessingResultEvent.Kind.GIF)
            extension = ".gif";
        else if (kind == ProcessingResultEvent.Kind.VIDEO)
            extension = ".mp4";
        else
            extension = ".jpg";

        return "ArtBot_" + LocalizedString.getDefault(model.title)
                .replace(' ', '_')
                .replaceAll("[^A-Za-z0-9_\\-]", "")
                .replace("__", "_")
                + "_" + MediaStoreHelper.getTimeStamp()
                + extension;
    }

    /**
     * The stream is attached only when media is non-empty; the caption built from app_name and
     * #ArtBot fills both EXTRA_TEXT and EXTRA_TITLE.
     */
    public static Intent createShareIntent(Context context, Uri media) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("image/*");

        if (!UtilsCommon.isEmpty(media)) {
            ShareActivityHelper.attachStream(context, intent, media);
        }

        Resources resources = context.getResources();
        String attr = resources.getString(R.string.share_server_caption,
                resources.getString(R.string.app_name), "#ArtBot");
        intent.putExtra(Intent.EXTRA_TEXT, attr);
        intent.putExtra(Intent.EXTRA_TITLE, attr);
        intent.putExtra(Intent.EXTRA_SUBJECT, Utils.getResString(resources, R.string.email_subject));
        return intent;
    }

    /**
     * Returns the intent it was given, with EXTRA_STREAM set. A file: uri can't be handed to other
     * apps directly, so it is swapped for a FileProvider uri with permissions granted on the
     * intent; other schemes pass through unchanged.
     */
    public static Intent attachStream(Context context, Intent intent, Uri media) {
        if ("file".equals(media.getScheme())) {
            File file = new File(media.getPath());
            Context applicationContext = context.getApplicationContext();
            Uri mediaUri = Utils.getFileProviderUri(applicationContext, file);
            Utils.grantUriPermissions(applicationContext, intent, mediaUri);
            intent.putExtra(Intent.EXTRA_STREAM, mediaUri);
        } else {
            intent.putExtra(Intent.EXTRA_STREAM, media);
        }

        return intent;
    }

    /**
     * Exactly one branch runs, tested in order: composition, doll, constructor, neuro portrait,
     * then any other model. Provider is the target package name, or when that is null "download"
     * if isDownload is non-null and the branch's own default otherwise; only isDownload's nullness
     * picks this fallback.
     */
    public static void logShareAnalytics(Context context, ResolveInfo info, TemplateModel model, ProcessingResultEvent result,
                                         String uriExtension, boolean watermark,
                                         String shareId, String analyticsId, Boolean isDownload) {
        String name = AppShareItem.getPackageNameOrNull(info);
        boolean isDoll = DollActivity.isDollModel(model);
        CompositionModel composition = null;
        boolean sendPostProcessingData = false;

        if (model instanceof CompositionModel) {
            composition = (CompositionModel) model;
            AnalyticsEvent.compositionSaveAndShare(context,
                    model.getAnalyticId(),
                    name != null ? name : (isDownload == null ? "composition" : "download"),
                    watermark,
                    uriExtension,
                    composition.source,
                    composition.tag,
                    composition.noAdPosition);
            sendPostProcessingData = true;
        } else if (isDoll) {
            AnalyticsEvent.compositionSaveAndShare(context, analyticsId,
                    name != null ? name : (isDownload == null ? "doll" : "download"),
                    watermark,
                    uriExtension,
                    "doll",
                    result.tag,
                    UtilsCommon.parseInt(shareId, 0)
            );
        } else if (model instanceof ConstructorModel) {
            ConstructorModel constructorModel = (ConstructorModel) model;
            int at = constructorModel.getAnalyticsActiveIndex();
            String legacyId = constructorModel.getStepLegacyId(at);
            String provider = (name != null) ? name : (isDownload != null ? "download" : "composition");
            // Target is to_device exactly when info is null, share otherwise.
            int targetToDevice = info == null ? 1 : 0;
            int toIndex = constructorModel.getAnalyticsMaxStepsIndex();

            VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
            EventParams.Builder builder = EventParams.newBuilder();
            builder.putString("templateLegacyId", AnalyticsEvent.normalizeName(legacyId));
            builder.putString("provider", provider);
            builder.putString("watermark", Integer.toString(watermark ? 1 : 0));
            builder.putString("target", targetToDevice != 0 ? "to_device" : "share");
            builder.putString("stepIndex", Integer.toString(at));
            builder.putString("maxStepsIndex", Integer.toString(toIndex));
            manager.sendEvent("construct_save_and_share", builder.build(), false);
        } else if (NeuroPortraitHelper.isNeuroPortrait(model)) {
            // The closed event is sent at most once per reset, because the field is set to -1
            // right after sending.
            AnalyticsEvent.setNeuroPortraitEditorResult(5);
            // -1 means the editor result has already been reported
            if (AnalyticsEvent.neuroPortraitEditorResult != -1) {
                VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
                EventParams.Builder builder = EventParams.newBuilder();
                builder.putString("result", Integer.toString(AnalyticsEvent.neuroPortraitEditorResult));
                manager.sendEvent("neuro_portraits_editor_closed", builder.build(), false);
                AnalyticsEvent.neuroPortraitEditorResult = -1;
            }
            AnalyticsEvent.processingSaveAndShare(context, shareId, name != null ? name : (isDownload == null ? "composition" : "download"), watermark, "neuro_portraits",
                    info == null && isDownload != null && isDownload, analyticsId);
        } else {
            AnalyticsEvent.processingSaveAndShare(context,
                    model.getProcessingLegacyId(),
                    name != null ? name : (isDownload == null ? "composition" : "download"),
                    watermark,
                    uriExtension,
                    info == null && isDownload != null && isDownload,
                    result.tag);
            sendPostProcessingData = true;
        }

        // Only the composition and generic processing branches set this flag, so doll, constructor
        // and neuro portrait results stop here.
        if (!sendPostProcessingData) {
            return;
        }

        // A composition counts one output per template model and anything else counts one;
        // processed templates past that count are reported from the end of the list.
        int modelOutputs = composition != null ? composition.templateModels.size() : 1;
        if (modelOutputs < result.processedTemplates.size()) {
            // Up to three ids are read, stopping at modelOutputs. Example: modelOutputs 1 with
            // five processed templates reads indexes 4, 3 and 2; with two it reads only index 1,
            // leaving ids[1] and ids[2] null.
            String[] ids = new String[3];
            for (int i = 0, outputIndex = result.processedTemplates.size() - 1;
                 i < 3 && outputIndex >= modelOutputs;
                 i++, outputIndex--) {
                ids[i] = result.processedTemplates.get(outputIndex).legacyId;
            }

            VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
            EventParams.Builder builder = EventParams.newBuilder();
            builder.putString("legacyId", model.getProcessingLegacyId());
            builder.putString("provider", (name != null) ? name : (isDownload != null ? "download" : "composition"));
            builder.putString("baseType", (composition != null) ? "composition" : "fx");
            builder.putString("lastLegacyId", ids[0]);
            builder.putString("lastLegacyId2", ids[1]);
            builder.putString("lastLegacyId3", ids[2]);
            manager.sendEvent("postptocessing_save_and_share", builder.build(), false);
        }
    }

}
