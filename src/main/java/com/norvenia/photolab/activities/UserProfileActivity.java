/*
 * Builds a profile intent from a given user or the signed-in user's id. On creation it turns those
 * extras into fragment arguments and shows either a plain feed (COLLECTION) or the paged profile.
 * For a USER feed the toolbar gains an unfollow item, and confirming its dialog calls unfollow.
 * That server call closes the screen on success or reports the error. The feed type travels as an
 * ordinal under FeedType.EXTRA and the uid as an int under Intent.EXTRA_UID.
 */
package com.norvenia.photolab.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.informe.halloween.R;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.fragments.FeedFragment;
import com.norvenia.photolab.fragments.ProfilePagesFragment;
import com.norvenia.photolab.fragments.UnFollowDialogFragment;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.utils.UtilsCommon;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** A profile (extras feed type, UID, the name): a user's posts and effects, with unfollowing the user, or my posts and effects, or my collection. */
public class UserProfileActivity extends ToolbarActivity {

    /** Opens a user's posts (USER), or with no user my posts (ME) or my collection (COLLECTION). */
    public static void start(Activity activity, ActivityOrFragment launcher, CompositionAPI.User user, FeedFragment.FeedType feedType) {
        // A given user forces USER, whatever feedType says. Without one, the uid is the signed-in
        // user's (Profile.getUserId) and the title is null. The user's long uid is narrowed to
        // int.
        Intent intent = new Intent(activity, UserProfileActivity.class)
                .putExtra(FeedFragment.FeedType.EXTRA, (user != null ? FeedFragment.FeedType.USER : feedType).ordinal())
                .putExtra(Intent.EXTRA_UID, user != null ? (int) user.uid : Profile.getUserId(activity))
                .putExtra(Intent.EXTRA_TITLE, user != null ? user.getShortPrintName() : null);
        // prepareIntent may alter the intent before it starts, and afterActivityStart runs only
        // after startActivity returns.
        activity.startActivity(launcher != null ? launcher.prepareIntent(intent) : intent);
        if (launcher != null) launcher.afterActivityStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(getIntent().getStringExtra(Intent.EXTRA_TITLE), 0);
        // Only on the first creation, so after recreation the page the fragment manager restores
        // is kept rather than replaced.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // Copies just the feed type and the uid from the extras into fresh arguments, so the
            // title is not handed to the page; a missing uid becomes 0.
            FeedFragment.FeedType.restoreState(getIntent().getExtras()).saveState(args);
            args.putInt(Intent.EXTRA_UID, getIntent().getIntExtra(Intent.EXTRA_UID, 0));
            // COLLECTION gets a single feed, while ME and USER get the tabbed profile pages.
            Fragment page = FeedFragment.FeedType.restoreState(args) == FeedFragment.FeedType.COLLECTION
                    ? new FeedFragment() : new ProfilePagesFragment();
            page.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, page).commit();
        }
        // Runs on every creation, not just the first, and only USER profiles get the unfollow
        // item.
        if (FeedFragment.FeedType.restoreState(getIntent().getExtras()) != FeedFragment.FeedType.USER) return;
        getToolbar().getMenu().add(R.string.profile_unfollow_button).setOnMenuItemClickListener(item -> {
            // The dialog gets a user rebuilt from the extras, whose username is the short print
            // name that start put in the title.
            CompositionAPI.User user = new CompositionAPI.User();
            user.uid = getIntent().getIntExtra(Intent.EXTRA_UID, 0);
            user.username = getIntent().getStringExtra(Intent.EXTRA_TITLE);
            return UnFollowDialogFragment.show(this, user, (dialog, which) -> unfollow(user.uid));
        });
    }

    /** Stops following the user; the profile closes once the server has it. */
    public void unfollow(int uid) {
        RestClient.getClient(this).unfollow(uid).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // Finishes only if the activity is still alive and ErrorHandler.checkResponse
                // accepts the response; a rejected response leaves the profile open.
                if (!UtilsCommon.isDead(UserProfileActivity.this) && ErrorHandler.checkResponse(UserProfileActivity.this, response)) finish();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if (!UtilsCommon.isDead(UserProfileActivity.this)) ErrorHandler.handle(UserProfileActivity.this, t, getErrorTarget());
            }
        });
    }
}
