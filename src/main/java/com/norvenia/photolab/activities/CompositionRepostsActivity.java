/*
 * Opens a feed of the reposts of one composition. newIntent puts the composition in as a
 * parcelable, and onCreate reads it back and builds a FeedFragment of type CHILDREN whose
 * arguments carry the composition's id under Intent.EXTRA_UID.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.informe.halloween.R;
import com.norvenia.photolab.fragments.FeedFragment;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.TemplateModel;

/** The reposts of a composition (extra TemplateModel.EXTRA), under its original author. */
public class CompositionRepostsActivity extends ToolbarActivity {

    public static Intent newIntent(Context context, CompositionModel composition) {
        return new Intent(context, CompositionRepostsActivity.class).putExtra(TemplateModel.EXTRA, composition);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.reposts_title);
        // The feed is created only on a first start, because a recreated activity gets its
        // fragment back from the fragment manager and a second replace would just rebuild it.
        if (savedInstanceState == null) {
            CompositionModel composition = getIntent().getParcelableExtra(TemplateModel.EXTRA);
            Bundle args = new Bundle();
            // The feed type goes into the same arguments bundle the fragment receives, next to the
            // id.
            FeedFragment.FeedType.CHILDREN.saveState(args);
            // The id is cast to int because the feed reads EXTRA_UID as an int.
            args.putInt(Intent.EXTRA_UID, (int) composition.id);
            FeedFragment feed = new FeedFragment();
            feed.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, feed).commit();
        }
    }
}
