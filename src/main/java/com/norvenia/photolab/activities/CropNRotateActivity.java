/*
 * Walks through an array of CropNRotateModel one at a time by index, letting the user rotate, flip
 * and drag a crop rectangle. Each edit is written into current().cropNRotate and redrawn on the
 * ImageView and an overlay frame. The array and index are kept in the saved state. next advances
 * through the array; after the last model it either returns the array as the result, opens the
 * doll screen with the first model, or enqueues every photo for upload, prepares processing and
 * opens ResultActivity, and in each case it finishes.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.informe.halloween.R;
import com.norvenia.photolab.doll.DollActivity;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.CacheAndUpload;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

/**
 * Crop and rotate of the chosen photos, one after the other: rotate, flip and a crop rect dragged
 * over the photo are written into each CropNRotateModel. Started for result (7684) it returns the
 * models under CropNRotateModel.TAG; the photo of a doll target goes to the doll screen; otherwise
 * the photos go on to processing (cached and uploaded for the session).
 */
public class CropNRotateActivity extends UploaderSensitiveActivity {

    public static final String EXTRA_RETURN_RESULT = "return_result";

    public TemplateModel template;
    public CropNRotateModel[] models;
    public int index;
    public boolean returnResult;
    public ImageView image;
    public View cropFrame;
    /**
     * Where the current touch went down, in the image view's pixels.
     */
    public float downX, downY;

    public static Intent newIntent(Context context, Double sessionId, TemplateModel template, int count, CropNRotateModel[] models) {
        // Always starts the non-returning flow.
        return createCropIntent(context, sessionId, template, count, models, false);
    }

    public static Intent createCropIntent(Context context, double sessionId, TemplateModel template, int count,
                                          CropNRotateModel[] models, boolean returnResult) {
        Intent intent = new Intent(context, CropNRotateActivity.class);
        intent.putExtra(EXTRA_SESSION_ID, sessionId);
        intent.putExtra(TemplateModel.EXTRA, template);
        intent.putExtra("count", count);
        intent.putExtra(CropNRotateModel.TAG, models);
        intent.putExtra(EXTRA_RETURN_RESULT, returnResult);
        return intent;
    }

    @Override
    public int getContentLayoutId() {
        return R.layout.crop_n_rotate_content;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        template = intent.getParcelableExtra(TemplateModel.EXTRA);
        models = Utils.getParcelableArray(intent.getExtras(), CropNRotateModel.TAG, CropNRotateModel[].class);
        // The saved array and index replace the intent's, so edits and position survive rotation;
        // the index defaults to 0.
        if (savedInstanceState != null && savedInstanceState.containsKey(CropNRotateModel.TAG)) {
            models = Utils.getParcelableArray(savedInstanceState, CropNRotateModel.TAG, CropNRotateModel[].class);
            index = savedInstanceState.getInt("index", 0);
        }
        returnResult = intent.getBooleanExtra(EXTRA_RETURN_RESULT, false);
        image = findViewById(R.id.crop_image);
        cropFrame = findViewById(R.id.crop_frame);
        findViewById(R.id.crop_rotate).setOnClickListener(v -> {
            // Steps through 0, 90, 180 and 270; for example 270 + 90 = 360, and 360 % 360 = 0.
            current().cropNRotate.rotateDegrees = (current().cropNRotate.rotateDegrees + 90) % 360;
            showTransform();
        });
        findViewById(R.id.crop_flip).setOnClickListener(v -> {
            // Toggles between 0 and 1; any non-zero value becomes 0.
            current().cropNRotate.flip = current().cropNRotate.flip == 0 ? 1 : 0;
            showTransform();
        });
        findViewById(R.id.crop_done).setOnClickListener(v -> next());
        // A drag where either coordinate ends exactly at its down value sets no rectangle.
        image.setOnTouchListener((v, e) -> {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                downX = e.getX();
                downY = e.getY();
            } else if ((e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_MOVE)
                    && e.getX() != downX && e.getY() != downY) {
                float w = v.getWidth(), h = v.getHeight();
                // Stored as fractions of the view size, with min and max so any drag direction
                // works. For example, a drag from (300,400) to (100,100) in a 600x800 view gives
                // left 0.167, top 0.125, right 0.5 and bottom 0.5.
                current().cropNRotate.cropRect = new RectF(Math.min(downX, e.getX()) / w, Math.min(downY, e.getY()) / h,
                        Math.max(downX, e.getX()) / w, Math.max(downY, e.getY()) / h);
                showCropRect();
            }
            // Consuming ACTION_DOWN is what lets the later move and up events reach this listener.
            return true;
        });
        show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArray(CropNRotateModel.TAG, models);
        outState.putInt("index", index);
    }

    public CropNRotateModel current() {
        return models[index];
    }

    public void show() {
        // Loads the source uri of the current model.
        Glide.with(this).load(current().uriPair.source.uri).into(image);
        showTransform();
        showCropRect();
    }

    public void showTransform() {
        image.setRotation(current().cropNRotate.rotateDegrees);
        // A scaleX of -1 mirrors the image horizontally.
        image.setScaleX(current().cropNRotate.flip == 0 ? 1f : -1f);
    }

    public void showCropRect() {
        RectF rect = current().cropNRotate.cropRect;
        if (rect == null) {
            // With no rectangle on this photo, the frame left over from a previous photo is
            // hidden.
            cropFrame.setVisibility(View.GONE);
            return;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cropFrame.getLayoutParams();
        // The fractions are turned back into pixels of the image's current size; for example, left
        // 0.25 in an 800 px wide view gives a margin of 200.
        params.leftMargin = (int) (rect.left * image.getWidth());
        params.topMargin = (int) (rect.top * image.getHeight());
        params.width = (int) (rect.width() * image.getWidth());
        params.height = (int) (rect.height() * image.getHeight());
        cropFrame.setLayoutParams(params);
        cropFrame.setVisibility(View.VISIBLE);
    }

    public void next() {
        // With three models, the first two presses advance the index and the third one leaves.
        if (index < models.length - 1) {
            index++;
            show();
            return;
        }
        if (returnResult) {
            Intent data = new Intent();
            data.putExtra(CropNRotateModel.TAG, models);
            setResult(RESULT_OK, data);
        } else if (DollActivity.isDoll(template)) {
            startActivity(prepareIntent(DollActivity.createIntent(this, template, models[0])));
        } else {
            // The analytics info carries the model count. Each photo is queued for caching and
            // upload under the session, then processing is prepared and the result screen opened,
            // in that order.
            AnalyticsInfo info = AnalyticsInfo.create(template, AnalyticsEvent.ProcessingType.getProcessingType(this, template), models.length);
            for (CropNRotateModel model : models) {
                CacheAndUpload.enqueue(this, mSessionId, model.uriPair, false, info, AnalyticsEvent.ProcessingStage.UploadBg_1);
            }
            OpeProcessor.prepare(this, mSessionId, template, models);
            startActivity(prepareIntent(ResultActivity.newIntent(this, mSessionId, template, models, null, false)));
        }
        // Runs after all three branches, so back does not return to the crop screen.
        finish();
    }
}
