package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.informe.halloween.R;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.fragments.FeedFragment;

/** A user's profile (extras UID and the name): the user's posts. */
public class UserProfileActivity extends ToolbarActivity {

    public static Intent createIntent(Context context, CompositionAPI.User user) {
        return new Intent(context, UserProfileActivity.class)
                .putExtra(Intent.EXTRA_UID, (int) user.uid).putExtra(Intent.EXTRA_TITLE, user.getShortPrintName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(getIntent().getStringExtra(Intent.EXTRA_TITLE), 0);
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            FeedFragment.FeedType.USER.saveState(args);
            args.putInt(Intent.EXTRA_UID, getIntent().getIntExtra(Intent.EXTRA_UID, 0));
            FeedFragment feed = new FeedFragment();
            feed.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, feed).commit();
        }
    }
}
