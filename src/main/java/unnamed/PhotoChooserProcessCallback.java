/*
 * Receives the outcome of processing a camera photo for PhotoChooserCameraPreviewFragment. When
 * the fragment is alive, it first ends the processing state and clears the captured photo. It then
 * either hands a successful CropNRotateModel to upload and to the client, or reports the error. A
 * dead fragment makes the whole result be dropped.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photo.opeapi.exceptions.NoFace;
import com.norvenia.photolab.fragments.PhotoChooserCameraPreviewFragment;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.CacheAndUpload;
import com.norvenia.photolab.utils.AsyncPhotoChooseProcessor;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Collections;

public final class PhotoChooserProcessCallback implements AsyncPhotoChooseProcessor.Callback {
    public final PhotoChooserCameraPreviewFragment fragment;
    public final Uri uri;

    public PhotoChooserProcessCallback(PhotoChooserCameraPreviewFragment fragment,
                                       Uri uri) {
        this.fragment = fragment;
        this.uri = uri;
    }

    @Override
    public final void onProcessed(CropNRotateModel model, Throwable error) {
        if (!UtilsCommon.isDead(fragment)) {
            Context context = fragment.requireContext();
            fragment.setProcessing(false);
            fragment.setCapturedPhoto(null);
            if (model != null) {
                double sessionId = fragment.client.getSessionId();
                ImageUriPair uriPair = model.uriPair;
                TemplateModel template = fragment.mTemplate;
                // The image pair is queued for caching and upload with the client's session id and
                // with analytics info built from the fragment's template, before the client hears
                // of the choice.
                CacheAndUpload.enqueue(context, sessionId, uriPair, false,
                        AnalyticsInfo.create(template,
                        AnalyticsEvent.ProcessingType.getProcessingType(context, template)),
                        AnalyticsEvent.ProcessingStage.UploadBg_1);
                // The model is sent as a one-item list with source "camera"; the remaining
                // arguments are null or 0.
                fragment.client.onPhotosChosen(Collections.singletonList(model), "camera", null, 0, null, null, null);
            } else {
                // Only NoFace shows a message; every failure, NoFace included, is still passed to
                // ErrorHandler.
                if (error instanceof NoFace) {
                    fragment.showNoFaceError(context);
                }
                ErrorHandler.handle(context, PhotoChooserCameraPreviewFragment.TAG, error);
            }
        }
    }
}
