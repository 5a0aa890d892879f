package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.informe.halloween.R;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.fragments.FeedFragment;
import com.norvenia.photolab.fragments.UnFollowDialogFragment;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.stickers.utils.UtilsCommon;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** A user's profile (extras UID and the name): the user's posts, and unfollowing the user. */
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
        getToolbar().getMenu().add(R.string.profile_unfollow_button).setOnMenuItemClickListener(item -> {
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
                if (!UtilsCommon.isDead(UserProfileActivity.this) && ErrorHandler.checkResponse(UserProfileActivity.this, response)) finish();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if (!UtilsCommon.isDead(UserProfileActivity.this)) ErrorHandler.handle(UserProfileActivity.this, t, getErrorTarget());
            }
        });
    }
}
