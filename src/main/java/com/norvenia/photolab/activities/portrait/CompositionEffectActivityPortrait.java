/*
 * Reads the effect from the intent and titles the toolbar with its localized name. On the first
 * creation only, it shows an EFFECT feed whose arguments carry the effect's id.
 */
package com.norvenia.photolab.activities.portrait;

import android.os.Bundle;

import com.informe.halloween.R;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.fragments.FeedFragment;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.LocalizedString;

/** The combos made with an effect (extra "template"): the effect's feed. */
public class CompositionEffectActivityPortrait extends ToolbarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TemplateModel template = getIntent().getParcelableExtra("template");
        setToolbarTitle(LocalizedString.getLocalized(this, template.title), 0);
        if (savedInstanceState == null) {
            FeedFragment feed = FeedFragment.newInstance(FeedFragment.FeedType.EFFECT, null);
            // The id is added to the arguments that newInstance already created; a missing
            // template fails earlier, at the title line.
            feed.getArguments().putLong("extra_legacy_id", template.id);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, feed).commit();
        }
    }
}
