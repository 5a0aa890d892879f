/*
 * Shows the newest posts of one hashtag, which createIntent passes as the "tag" string extra. The
 * toolbar title is that tag with a leading "#".
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.informe.halloween.R;
import com.norvenia.photolab.fragments.FeedFragment;

/** The posts of a hashtag (extra "tag"), newest first. */
public class CompositionTagActivity extends ToolbarActivity {

    public static Intent createIntent(Context context, String tag) {
        return new Intent(context, CompositionTagActivity.class).putExtra("tag", tag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String tag = getIntent().getStringExtra("tag");
        setToolbarTitle("#" + tag, 0);
        // The title is set on every creation, but the feed only on the first, since after
        // recreation the fragment manager restores the feed itself.
        if (savedInstanceState == null) {
            FeedFragment feed = FeedFragment.newHashtagInstance(FeedFragment.FeedType.HASHTAG_RECENT, tag, null, false, null);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, feed).commit();
        }
    }
}
