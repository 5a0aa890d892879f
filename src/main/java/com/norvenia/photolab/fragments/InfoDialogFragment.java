/*
 * Builds a dialog that presents one template. It shows the template's title and a preview, loaded
 * with Glide either as a still image or as a GIF depending on the URL's file extension and sized
 * by the template's preview aspect. One button opens the photo chooser for the template and the
 * other opens the composition-effect screen. The dialog dismisses itself whenever the fragment
 * pauses.
 */
package com.norvenia.photolab.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.informe.halloween.R;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.activities.portrait.CompositionEffectActivityPortrait;
import com.norvenia.photolab.controls.ProportionalFrameLayout;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.gif.GifDrawable;
import com.norvenia.stickers.utils.GlideUtils;
import com.norvenia.stickers.utils.UtilsCommon;

public class InfoDialogFragment extends BaseDialogFragment {

    public static final String TAG = UtilsCommon.getTag(InfoDialogFragment.class.getSimpleName());

    @SuppressLint("InflateParams")
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        // Without arguments the dialog dismisses at once and returns the base dialog.
        if (arguments == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        final TemplateModel template = arguments.getParcelable(TemplateModel.EXTRA);
        final Activity activity = getActivity();

        // The shown event is logged only when the collector's add returns true for this TAG and
        // legacy id.
        if (template != null && AnalyticsWrapper.getCollector("infodialog_effects_collector").add(TAG, template.legacyId)) {
            AnalyticsEvent.infoDialogShown(activity, "combo", null, template.legacyId);
        }

        View layout = activity.getLayoutInflater().inflate(R.layout.dialog_info, null, false);

        ((TextView) layout.findViewById(android.R.id.title)).setText(LocalizedString.getLocalized(activity, template.title));

        ImageView preview = layout.findViewById(android.R.id.primary);
        String url = template.getPreviewUrl(activity);
        // The extension decides the loading branch: a url ending in .gif takes the GIF branch
        // below, and any other extension takes the plain image branch.
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        boolean isGif = Utils.isGif(ext);
        Uri uri = Utils.parseUri(url);

        ProportionalFrameLayout proportionalFrameLayout = layout.findViewById(R.id.proportionalFrameLayout);
        // The frame ratio is set before the image loads, so the preview area is sized whether or
        // not loading succeeds.
        proportionalFrameLayout.setRatio(template.getPreviewAspect(url));

        if (!isGif) {
            // Both branches cache only the fetched source data and show the same error drawable on
            // failure.
            GlideUtils.load(Glide.with(this), uri).signature(UtilsCommon.getGlideSignature(activity)).dontTransform()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .error(R.drawable.rect_effect_preview_error)
                .listener(com.norvenia.photolab.utils.glide.GlideUtils.ScaleTypeRequestListener.INSTANCE)
                .into(preview);
        } else {
            Glide.with(this).as(GifDrawable.class)
                .load(uri)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .error(R.drawable.rect_effect_preview_error)
                .listener(com.norvenia.photolab.utils.glide.GlideUtils.ScaleTypeRequestListener.INSTANCE)
                .into(preview);
        }

        final View takePhoto = layout.findViewById(android.R.id.button1);
        takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UtilsCommon.isDead(InfoDialogFragment.this)) {
                    Context context = InfoDialogFragment.this.getContext();
                    // When no parent_composition_id was passed, -1 is sent as the string "-1".
                    AnalyticsEvent.templateSelected(context, template.legacyId, AnalyticsEvent.TemplateSelectedFrom.Composition, Long.toString(arguments.getLong("parent_composition_id", -1L)), template.isVariants());
                    Intent intent = NewPhotoChooserActivity.createIntent(context, template);
                    // CLEAR_TOP reuses a chooser already in the task and removes the screens above
                    // it instead of stacking another copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                }
            }
        });


        View v = layout.findViewById(R.id.combos_with_effect);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UtilsCommon.isDead(InfoDialogFragment.this)) {
                    Context context = InfoDialogFragment.this.getContext();
                    // Unlike the take-photo button, this logs nothing and starts the activity
                    // through the fragment.
                    Intent intent = new Intent(context, CompositionEffectActivityPortrait.class);
                    intent.putExtra("template", template);
                    startActivity(intent);
                }
            }
        });

        // The builder adds no buttons; the clickable views in the inflated layout are the only
        // actions.
        return new AlertDialog.Builder(activity, R.style.Theme_Stckr_Dialog_Translucent)
                .setOnKeyListener(new OnAnalyticsBackKeyListener(this))
                .setView(layout)
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on every pause means the dialog is gone when the user returns; the state-loss
        // variant avoids an exception if the state is already saved.
        dismissAllowingStateLoss();
    }
}
