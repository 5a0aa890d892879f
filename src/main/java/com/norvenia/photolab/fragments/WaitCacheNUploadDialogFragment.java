/*
 * show starts caching each model's photo on the CacheAndUpload from getInstance and shows the
 * dialog. A background thread waits for all of it, up to CACHE_WAIT_TIME, before posting onDone to
 * the main thread. onDone builds new models from the cached and uploaded URIs, or reports the
 * first gap through the callback or a toast.
 */
package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.informe.halloween.R;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.services.CacheAndUpload;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import java.util.ArrayList;

/**
 * A progress dialog while the chosen photos are cached and uploaded; then the callback gets the
 * models with their local and uploaded copies.
 */
public class WaitCacheNUploadDialogFragment extends DialogFragment {

    public static final String TAG = UtilsCommon.getTag(WaitCacheNUploadDialogFragment.class.getSimpleName());
    public static final long CACHE_WAIT_TIME = 30000L;

    public interface Callback {
        void onComplete(ArrayList<CropNRotateModel> list);

        boolean onError(Throwable t);

        boolean onBackPressed();
    }

    /**
     * Set only by show, and not kept in the arguments or in saved state.
     */
    public Callback callback;
    public CropNRotateModel[] models;
    public boolean upload;

    public static void show(FragmentActivity activity, boolean upload, double sessionId, CropNRotateModel[] models, Callback callback) {
        WaitCacheNUploadDialogFragment fragment = new WaitCacheNUploadDialogFragment();
        fragment.callback = callback;
        fragment.models = models;
        fragment.upload = upload;
        CacheAndUpload cacheAndUpload = CacheAndUpload.getInstance(activity);
        for (CropNRotateModel model : models) {
            cacheAndUpload.startCaching(sessionId, model.uriPair, !upload, null, AnalyticsEvent.ProcessingStage.UploadBg_1);
        }
        fragment.show(activity.getSupportFragmentManager(), TAG);
        // awaitAll blocks, so it runs off the main thread. Its result comes back through a
        // main-looper Handler.
        new Thread(() -> {
            boolean done = cacheAndUpload.awaitAll(CACHE_WAIT_TIME);
            new Handler(Looper.getMainLooper()).post(() -> fragment.onDone(cacheAndUpload, done));
        }).start();
    }

    public void onDone(CacheAndUpload cacheAndUpload, boolean done) {
        // Once the fragment is dead, nothing is reported, not even to the callback.
        if (UtilsCommon.isDead(this)) {
            return;
        }
        ArrayList<CropNRotateModel> list = new ArrayList<>();
        for (CropNRotateModel model : models) {
            ImageUriPair pair = model.uriPair;
            android.net.Uri source = pair.source.uri;
            android.net.Uri remote = cacheAndUpload.uploaded.get(source);
            // One missing piece fails them all: not done in time, no cached copy, or, with upload
            // on, no remote URI. Example: with two models and a callback set, if the second is
            // uncached there is one onError and no onComplete.
            if (!done || cacheAndUpload.cached.get(source) == null || (upload && remote == null)) {
                dismissAllowingStateLoss();
                // The toast shows only when there is no callback or onError returns false.
                if (callback == null || !callback.onError(new java.io.IOException("Upload failed"))) {
                    Utils.showToast(requireContext(), R.string.upload_error, ToastType.ERROR);
                }
                return;
            }
            // The new pair keeps the source and the local identifier and adds the cached and
            // remote URIs, where remote may be null without upload. The other fields are copied.
            list.add(new CropNRotateModel(new ImageUriPair(source, cacheAndUpload.cached.get(source).uri, remote,
                    pair.localIdentifier), model.cropNRotate, model.isLocked, model.isResult, model.altMasks));
        }
        dismissAllowingStateLoss();
        if (callback != null) {
            callback.onComplete(list);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment rebuilt by the framework has null fields, since show sets them directly, so
        // it closes itself at once.
        if (models == null) {
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Not cancelable, so back or an outside tap can't close it before onDone.
        setCancelable(false);
        return new AlertDialog.Builder(requireContext()).setView(new ProgressBar(requireContext())).create();
    }
}
