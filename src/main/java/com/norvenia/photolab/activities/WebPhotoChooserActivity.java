/*
 * Lets the user pick photos for a web template and returns them to the caller as a
 * CropNRotateModel[] under CropNRotateModel.TAG with RESULT_OK. onCreate reads the template and
 * flags from the launch intent, mounts a ConstructorPhotoChooserFragment in content_frame, and can
 * ask its pager to open the camera straight away. Picks arrive through onImageSelected or
 * onImagesSelected and go to processModels, which either opens the crop screen or runs the
 * wait-and-upload dialog; both routes end in returnCroppedModels. Back handling is split between a
 * listener that defers to the pager fragment and handleBackPress, which may finish or hand off to
 * WebPortraitCameraActivity.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.informe.halloween.R;
import com.norvenia.photolab.activities.portrait.WebPhotoChooserActivityPortrait;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.fragments.ConstructorPhotoChooserFragment;
import com.norvenia.photolab.fragments.PhotoChooserPagerFragment;
import com.norvenia.photolab.fragments.WaitCacheNUploadDialogFragment;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import icepick.State;

import java.util.ArrayList;
import java.util.List;

public class WebPhotoChooserActivity extends ToolbarActivity
        implements PhotoChooserPagerFragment.PhotoChooserListener, PhotoChooserPagerFragment.OnCameraClickProcessor {
    public static final String TAG = UtilsCommon.getTag(WebPhotoChooserActivity.class.getSimpleName());

    private static final String ARG_FROM_NEURO_CAMERA = "from_neuro_camera";
    public static final String ARG_SHOW_CROP = "show_crop";
    private static final String ARG_USE_NEURO_CAMERA = "use_neuro_camera";

    public TemplateModel template;
    @State
    public double mSessionId = -1;

    /**
     * These flags are copied from the launch intent in onCreate. They steer handleBackPress and
     * the choice between cropping and direct upload in processModels.
     */
    public boolean fromNeuroCamera;
    public boolean showCrop;
    public boolean useNeuroCamera;

    public Toolbar toolbar;
    /**
     * This callback is used when cropping is off. Once the dialog has finished, the list is turned
     * into an array and returned as this activity's result, unless UtilsCommon.isDead says the
     * activity is gone.
     */
    public final WaitCacheNUploadDialogFragment.Callback uploadCallback = new WaitCacheNUploadDialogFragment.Callback() {
        @Override
        public void onComplete(final ArrayList<CropNRotateModel> list) {
            if (UtilsCommon.isDead(WebPhotoChooserActivity.this)) {
                return;
            }
            returnCroppedModels(list.toArray(new CropNRotateModel[list.size()]));
        }

        @Override
        public boolean onError(final Throwable thr) {
            return false;
        }

        @Override
        public boolean onBackPressed() {
            return false;
        }
    };

    /**
     * The intent targets the WebPhotoChooserActivityPortrait subclass. onCreate reads each flag
     * back under the same key; "start_camera" has no constant, so it is spelled out in both
     * places.
     */
    public static Intent createPhotoChooserIntent(Context context, TemplateModel template, boolean fromNeuroCamera
            , boolean showCrop, boolean useNeuroCamera, boolean startCamera) {
        Intent intent = new Intent(context, WebPhotoChooserActivityPortrait.class);
        Bundle args = new Bundle();
        args.putParcelable(TemplateModel.EXTRA, template);
        args.putBoolean(ARG_FROM_NEURO_CAMERA, fromNeuroCamera);
        args.putBoolean(ARG_SHOW_CROP, showCrop);
        args.putBoolean(ARG_USE_NEURO_CAMERA, useNeuroCamera);
        args.putBoolean("start_camera", startCamera);
        intent.putExtras(args);
        return intent;
    }


    @Override
    public int getLayoutId() {
        return -1;
    }

    @Override
    public int getContentLayoutId() {
        return R.layout.web_photo_chooser_content_container;
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public void setupToolbarIcon() {
        this.setToolbarNavigationIcon(R.drawable.stckr_ic_close);
    }

    /**
     * overridePendingTransition comes after finish so that the slide animations apply to this
     * activity closing.
     */
    public final void returnCroppedModels(CropNRotateModel[] result) {
        Intent intent = new Intent();
        intent.putExtra(CropNRotateModel.TAG, result);
        setResult(RESULT_OK, intent);

        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    /**
     * Nothing happens once the activity is gone or its state is saved, because starting a screen
     * or showing a dialog at that point can throw. With showCrop set, the models go to
     * CropNRotateActivity under request 7684, with a shared-element transition when pairs are
     * given. Otherwise the upload dialog runs and uploadCallback returns the result.
     */
    public void processModels(CropNRotateModel[] models, Pair<View, String>[] transition) {
        if (UtilsCommon.isDead(this) || this.isInstanceStateSaved()) {
            return;
        }

        if (showCrop) {
            final Intent intent = CropNRotateActivity.createCropIntent(this, mSessionId, template, models.length, models, true);
            final Bundle options = Utils.makeSceneTransitionBundle(this, transition);
            prepareIntent(intent);
            startActivityForResult(intent, 7684, options);
        } else {
            WaitCacheNUploadDialogFragment.show(this, true, mSessionId, models, uploadCallback);
        }
    }

    /**
     * A true return means back was handled here. When the screen was opened from the neuro camera,
     * back just closes it. With useNeuroCamera set, back instead reopens WebPortraitCameraActivity
     * marked as started from the gallery, and that result returns under 7628.
     */
    @Override
    public boolean handleBackPress() {
        if (fromNeuroCamera) {
            finish();
            return true;
        }

        if (useNeuroCamera) {
            final Intent intent = WebPortraitCameraActivity.createCameraIntent(this, template, showCrop, true);
            startActivityForResult(intent, 7628);
            return true;
        }

        return false;
    }

    /**
     * The list must hold at least one model, because models.get(0) feeds the analytics event and
     * is read before the try block.
     */
    @Override
    public void onImageSelected(List<CropNRotateModel> models, String fragmentTag, ImageView v, int position,
                                String fromTab, String filter, String category) {
        if (UtilsCommon.isDead(this)) {
            return;
        }
        if (!UtilsCommon.isOnline(this)) {
            Utils.showToast(this, R.string.no_connection, ToastType.MESSAGE);
            return;
        }

        CropNRotateModel model = models.get(0);

        AnalyticsEvent.logPhotoSelected(
                this,
                template.legacyId,
                fragmentTag,
                Utils.getAnalyticsUri(this, model.uriPair.source.uri),
                AnalyticsEvent.PhotoSelectedFor.Web,
                0,
                position,
                fromTab,
                filter,
                null);

        // Camera shots and calls with no source view get no shared-element transition. Otherwise
        // the tapped image view is paired with the transition_image_name string.
        @SuppressWarnings("unchecked")
        Pair<View, String>[] pairs = "camera".equals(fragmentTag) || v == null ? null : new Pair[]{
                new Pair<>(v, getString(R.string.transition_image_name))
        };
        try {
            final CropNRotateModel[] array = models.toArray(new CropNRotateModel[models.size()]);
            processModels(array, pairs);
        } catch (Throwable th) {
            Log.e(TAG, "onImageSelected", th);
        }
    }

    /**
     * This multi-pick path skips the connection check and the analytics event, and the caller
     * supplies the transition pairs.
     */
    @Override
    @SafeVarargs
    public final void onImagesSelected(List<CropNRotateModel> cropNRotateModels, Pair<View, String>... transition) {
        try {
            final CropNRotateModel[] array = cropNRotateModels.toArray(new CropNRotateModel[cropNRotateModels.size()]);
            processModels(array, transition);
        } catch (Throwable th) {
            Log.e(TAG, "onImageSelected", th);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For 7628 (camera), any result code is accepted as long as the extras carry models. For
        // 7684 (crop), RESULT_OK is also required. Any other case leaves this activity open.
        switch (requestCode) {
            case 7628: {
                if (data == null || data.getExtras() == null) return;
                if (data.hasExtra(CropNRotateModel.TAG)) {
                    final CropNRotateModel[] models
                            = Utils.getParcelableArray(data.getExtras(), CropNRotateModel.TAG, CropNRotateModel[].class);
                    returnCroppedModels(models);
                }
            }
            break;
            case 7684: {
                if (resultCode != RESULT_OK || data == null) return;
                if (data.hasExtra(CropNRotateModel.TAG)) {
                    final CropNRotateModel[] models
                            = Utils.getParcelableArray(data.getExtras(), CropNRotateModel.TAG, CropNRotateModel[].class);
                    returnCroppedModels(models);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new session id is made only on first creation; after recreation the id is left as
        // restored.
        if (savedInstanceState == null) {
            mSessionId = BaseEvent.newSessionId();
        }

        final Intent intent = getIntent();
        this.template = intent.getParcelableExtra(TemplateModel.EXTRA);
        // Without a template nothing here can work, so the saved state is logged to analytics and
        // the activity closes before any view setup.
        if (template == null) {
            Log.e(TAG, "Template is null!");
            AnalyticsUtils.logMessage("savedInstanceState=" + (savedInstanceState == null ? "null" : savedInstanceState.toString()));
            AnalyticsUtils.logException(new NullPointerException("this.mTemplate = null"), this);
            finish();
            return;
        }

        fromNeuroCamera = intent.getBooleanExtra(ARG_FROM_NEURO_CAMERA, false);
        // Cropping defaults to on when the caller does not say. WebPortraitCameraActivity, by
        // contrast, defaults show_crop to false.
        showCrop = intent.getBooleanExtra(ARG_SHOW_CROP, true);
        useNeuroCamera = intent.getBooleanExtra(ARG_USE_NEURO_CAMERA, false);
        boolean startCamera = intent.getBooleanExtra("start_camera", false);

        toolbar = (Toolbar) findViewById(R.id.action_toolbar);
        // Consume all touches on the toolbar
        toolbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // This listener gives the pager fragment inside ConstructorPhotoChooserFragment the first
        // chance to consume back; returning false lets back go on.
        this.onBackPressedListener = new BaseActivity.OnBackPressedListener() {
            @Override
            public boolean onBackPressed(boolean finish) {
                if (!UtilsCommon.isDead(WebPhotoChooserActivity.this)) {
                    Fragment fragment = WebPhotoChooserActivity.this.
                            getSupportFragmentManager().findFragmentById(R.id.content_frame);
                    if (fragment instanceof ConstructorPhotoChooserFragment) {
                        PhotoChooserPagerFragment pager = ((ConstructorPhotoChooserFragment) fragment).getPagerFragment();
                        if (pager != null && pager.onBackPressed()) {
                            return true;
                        }
                    }
                }
                return false;
            }
        };

        // A chooser already in content_frame, as after recreation, is reused. Otherwise whatever
        // sits there is removed, and if no fragment holds the chooser tag, a new one is created
        // with the session id and template. If a tagged fragment exists elsewhere, cf stays null
        // and the camera is not auto-opened.
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.content_frame);
        ConstructorPhotoChooserFragment cf;
        if (fragment instanceof ConstructorPhotoChooserFragment) {
            cf = (ConstructorPhotoChooserFragment) fragment;
        } else {
            FragmentTransaction ft = fm.beginTransaction();
            if (fragment != null) {
                ft.remove(fragment);
                fragment.getTag();
            }

            final String pTag = ConstructorPhotoChooserFragment.TAG;
            Fragment photoChooserFragment = fm.findFragmentByTag(pTag);
            if (photoChooserFragment == null) {
                ConstructorPhotoChooserFragment newFragment = new ConstructorPhotoChooserFragment();
                Bundle fragmentArgs = new Bundle();
                fragmentArgs.putDouble("session_id", mSessionId);
                fragmentArgs.putParcelable(TemplateModel.EXTRA, template);
                newFragment.setArguments(fragmentArgs);
                photoChooserFragment = newFragment;
                ft.replace(R.id.content_frame, photoChooserFragment, pTag);
                ft.commit();
                cf = (ConstructorPhotoChooserFragment) photoChooserFragment;
            } else {
                cf = null;
            }
        }

        // The camera auto-opens only on a fresh start, so a rotation does not reopen it. The call
        // is posted to the main looper so that it runs after the transaction queued above; if the
        // pager is still absent, nothing happens.
        if (startCamera && cf != null && savedInstanceState == null) {
            final ConstructorPhotoChooserFragment chooser = cf;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    final PhotoChooserPagerFragment pager = chooser.getPagerFragment();
                    if(pager != null) {
                        pager.openCamera();
                    }
                }
            });
        }
    }
}
