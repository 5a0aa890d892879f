/*
 * Holds the activity and the composition given at construction and, on a click, opens the author's
 * user feed. Nothing happens once UtilsCommon.isDead reports the activity as dead.
 */
package com.norvenia.photolab.activities;

import android.view.View;

import com.norvenia.photolab.fragments.FeedFragment;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.stickers.utils.UtilsCommon;

/** A tap on the toolbar's avatar opens the profile of the composition's author. */
public class ToolbarActivityUserClickListener implements View.OnClickListener {

    public final BaseActivity activity;
    public final CompositionModel composition;

    public ToolbarActivityUserClickListener(BaseActivity activity, CompositionModel composition) {
        this.activity = activity;
        this.composition = composition;
    }

    @Override
    public void onClick(View v) {
        if (!UtilsCommon.isDead(activity)) {
            // The activity is passed both as the context and as the launcher, so its prepareIntent
            // and afterActivityStart hooks run around the start.
            UserProfileActivity.start(activity, activity, composition.doc.user, FeedFragment.FeedType.USER);
        }
    }
}
