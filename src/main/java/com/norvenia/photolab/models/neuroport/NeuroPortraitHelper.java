/*
 * Recognises neuro-portrait templates and builds the intent that opens the photo chooser for one.
 * The first style in the settings is wrapped as a NeuroPortraitStyleModel over a plain template,
 * then handed to the chooser.
 */
package com.norvenia.photolab.models.neuroport;

import android.content.Context;
import android.content.Intent;

import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;

public class NeuroPortraitHelper {

    public static boolean isNeuroPortrait(TemplateModel template) {
        return template instanceof NeuroPortraitStyleModel;
    }

    /** The photo chooser for the first neuro-portrait style (null without one); "try another" skips its tutorial. */
    public static Intent builtPhotoChooserIntent(Context context, boolean tryAnother) {
        List<Settings.NeuroPortraitStyle> styles = Settings.get(context).getNeuroPortraitStyles();
        if (UtilsCommon.isEmpty(styles)) {
            return null;
        }
        Settings.NeuroPortraitStyle style = styles.get(0);
        // A minimal template: the style's id, the fixed legacy id "neuro_portraits", version 1 and
        // aspects of 1f. A style without a combo gets combo id 0, and a combo id is cast down to
        // int.
        TemplateModel template = new TemplateModel(style.getId(), "neuro_portraits", 1, null, null, null, null, null, 1f, 1f, null, 0);
        return NewPhotoChooserActivity.createIntentFull(context, new NeuroPortraitStyleModel(template,
                style.getMCombo() == null ? 0 : (int) style.getMCombo().id), false, tryAnother);
    }
}
