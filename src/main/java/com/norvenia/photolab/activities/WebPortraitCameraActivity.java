/*
 * Camera screen for web templates. Once the user has a selection, the wait-and-upload dialog
 * processes it and the models go back to the caller as RESULT_OK under CropNRotateModel.TAG. It is
 * tied to WebPhotoChooserActivity in both directions: createChooserIntent builds a chooser flagged
 * as coming from this camera, and openGallery simply closes when that chooser launched this
 * screen.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.fragments.WaitCacheNUploadDialogFragment;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import icepick.State;

import java.util.ArrayList;
import java.util.List;

public class WebPortraitCameraActivity extends PortraitCameraActivity {

    @State
    public double mSessionId;

    @State
    public boolean mShowCrop;

    @State
    public boolean mStartedFromGallery;

    /**
     * Each launch gets a fresh session id, so the fallback id in onCreate applies only when the
     * extra is missing.
     */
    public static Intent createCameraIntent(Context context, TemplateModel template, boolean mShowCrop, boolean startedFromGallery) {
        Intent intent = new Intent(context, WebPortraitCameraActivity.class);
        Bundle args = new Bundle();
        args.putParcelable(TemplateModel.EXTRA, template);
        args.putDouble("session_id", BaseEvent.newSessionId());
        args.putBoolean(WebPhotoChooserActivity.ARG_SHOW_CROP, mShowCrop);
        args.putBoolean("started_from_gallery", startedFromGallery);
        intent.putExtras(args);
        return intent;
    }

    /**
     * Nothing happens once the activity is gone or its state is saved. Otherwise the upload dialog
     * runs with this session, and cropCallback delivers the result.
     */
    @Override
    public void processSelection(List<CropNRotateModel> models) {
        if (UtilsCommon.isDead(this) || isInstanceStateSaved()) {
            return;
        }

        final CropNRotateModel[] array = models.toArray(new CropNRotateModel[models.size()]);
        WaitCacheNUploadDialogFragment.show(this, true, mSessionId, array, cropCallback);
    }


    /**
     * This callback returns the processed models as RESULT_OK and closes the screen, unless the
     * activity is already gone.
     */
    public final WaitCacheNUploadDialogFragment.Callback cropCallback
            = new WaitCacheNUploadDialogFragment.Callback() {
        @Override
        public void onComplete(ArrayList<CropNRotateModel> list) {
            if (UtilsCommon.isDead(WebPortraitCameraActivity.this)) {
                return;
            }

            final CropNRotateModel[] models = list.toArray(new CropNRotateModel[list.size()]);
            Intent intent = new Intent();
            intent.putExtra(CropNRotateModel.TAG, models);

            setResult(RESULT_OK, intent);
            finish();
        }

        @Override
        public boolean onError(Throwable thr) {
            return false;
        }

        @Override
        public boolean onBackPressed() {
            return false;
        }
    };

    /**
     * fromNeuroCamera and useNeuroCamera are passed as true, so back in that chooser just finishes
     * it. startCamera is false, so the chooser does not open a camera on arrival.
     */
    @Override
    public Intent createChooserIntent(TemplateModel template) {
        return WebPhotoChooserActivity.createPhotoChooserIntent(this, template, true, mShowCrop, true, false);
    }


    /**
     * When a chooser opened this camera, finishing returns to that chooser instead of calling
     * super.openGallery.
     */
    @Override
    public void openGallery() {
        if (mStartedFromGallery) {
            finish();
        } else super.openGallery();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Models delivered under 17877 are passed straight through as this activity's result,
            // whatever the result code is.
            case 17877: {
                if (data == null || data.getExtras() == null) return;
                if (data.hasExtra(CropNRotateModel.TAG)) {
                    final CropNRotateModel[] models
                            = Utils.getParcelableArray(data.getExtras(), CropNRotateModel.TAG, CropNRotateModel[].class);
                    final Intent intent = new Intent();
                    intent.putExtra(CropNRotateModel.TAG, models);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        if (savedInstanceState == null) {
            mSessionId = intent.getDoubleExtra("session_id", BaseEvent.newSessionId());
            mShowCrop = intent.getBooleanExtra(WebPhotoChooserActivity.ARG_SHOW_CROP, false);
            mStartedFromGallery = intent.getBooleanExtra("started_from_gallery", false);
        }
    }
}
