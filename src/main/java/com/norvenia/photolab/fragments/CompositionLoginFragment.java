/*
 * Signs the user in through one of two providers and trades the provider token for a session from
 * RestClient. The Facebook button registers a callback on LoginManager and starts the login; the
 * result comes back through onActivityResult, which forwards it to callbackManager, and onSuccess
 * calls signIn. The Instagram button starts InstagramLoginActivity for a result and hands the
 * returned token to signIn. signIn stores the session's access token and user id, then either
 * shows InstagramMigrateDialogFragment or ends the screen through notifySuccess.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.informe.halloween.R;
import com.norvenia.photolab.activities.CompositionLoginActivity;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.models.SocialProvider;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.stickers.utils.UtilsCommon;
import com.steelkiwi.instagramhelper.InstagramLoginActivity;

import java.util.Collections;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import unnamed.CompositionLoginCallback;

/**
 * Signs in with Facebook or Instagram: the provider's token is exchanged for a social API session.
 * An Instagram sign-in is asked to move to Facebook (InstagramMigrateDialogFragment); a Facebook
 * sign-in made for that move reports the data transfer before it finishes.
 */
public class CompositionLoginFragment extends ToolbarFragment {

    public static final String TAG = UtilsCommon.getTag(CompositionLoginFragment.class.getSimpleName());

    public CompositionLoginActivity.From mFrom;
    /**
     * Read from the "migrate_ig" argument; it hides the Instagram button and routes a Facebook
     * sign-in through the MERGE_FB dialog.
     */
    public boolean mIsMigrateIg;
    /**
     * The provider whose success is held back while the MERGE_FB dialog is open; only signIn sets
     * it.
     */
    public SocialProvider mPendingNotifySuccess;
    /**
     * Receives the activity results that onActivityResult forwards; the Facebook callback
     * registered in loginViaFacebook fires only through it.
     */
    public final CallbackManager callbackManager = CallbackManager.Factory.create();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_composition_login, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = requireArguments();
        mFrom = args.getParcelable(CompositionLoginActivity.From.EXTRA);
        mIsMigrateIg = args.getBoolean("migrate_ig");
        view.findViewById(R.id.login_facebook).setOnClickListener(v -> loginViaFacebook(true));
        view.findViewById(R.id.login_instagram).setOnClickListener(v -> loginViaInstagram());
        updateViews(view);
    }

    public void updateViews(View view) {
        ((TextView) view.findViewById(android.R.id.title)).setText(mFrom == CompositionLoginActivity.From.Migrate
                ? R.string.migrate_ig_to_fb_dialog1_title : R.string.login_title);
        view.findViewById(R.id.login_instagram).setVisibility(mIsMigrateIg ? View.GONE : View.VISIBLE);
    }

    public void loginViaFacebook(boolean userAction) {
        LoginManager manager = LoginManager.getInstance();
        manager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                signIn(SocialProvider.Facebook, result.getAccessToken().getToken());
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(@NonNull FacebookException error) {
                // Reported only while UtilsCommon.isDead is false for this fragment, since
                // requireContext throws once the fragment is detached.
                if (!UtilsCommon.isDead(CompositionLoginFragment.this)) ErrorHandler.handle(requireContext(), error, getView());
            }
        });
        // Only the public_profile read permission is requested; the outcome arrives through
        // onActivityResult and callbackManager.
        manager.logInWithReadPermissions(this, Collections.singletonList("public_profile"));
    }

    public void loginViaInstagram() {
        String redirect = "https://auth.example/ig/app/access_token";
        Intent intent = new Intent(requireContext(), InstagramLoginActivity.class)
                .putExtra("insta_auth_url", "https://api.instagram.com/oauth/authorize/?app_id=YOUR_INSTAGRAM_APP_ID&redirect_uri="
                        + android.net.Uri.encode(redirect) + "&response_type=code&scope=user_profile")
                .putExtra("insta_redirect_url", redirect)
                .putExtra("insta_use_graph_api", true);
        // 7373 is the request code that onActivityResult checks to tell this result apart from the
        // Facebook login's.
        startActivityForResult(intent, 7373);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The Instagram result is handled here and returns early, so it never reaches
        // callbackManager; a cancel or a null intent signs nothing in.
        if (requestCode == 7373) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                signIn(SocialProvider.Instagram, data.getStringExtra("insta_result_token"));
            }
            return;
        }
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void signIn(SocialProvider provider, String providerToken) {
        // The application context is taken before the call, so the callbacks below can still store
        // the session and report errors without the fragment's own context.
        Context context = requireContext().getApplicationContext();
        RestClient.getClient(context).signIn(provider.name().toLowerCase(Locale.US), providerToken)
                .enqueue(new Callback<CompositionAPI.Session>() {
                    @Override
                    public void onResponse(Call<CompositionAPI.Session> call, Response<CompositionAPI.Session> response) {
                        if (UtilsCommon.isDead(CompositionLoginFragment.this)
                                || !ErrorHandler.checkResponse(context, response)) return;
                        CompositionAPI.Session session = response.body();
                        UserToken.set(context, session.accessToken, provider);
                        Profile.setUserId(context, session.user.uid);
                        // There are three outcomes. An Instagram session is offered the move to
                        // Facebook (LOGGED_IN_IG). A Facebook session made during a migration
                        // first shows MERGE_FB and keeps the provider in mPendingNotifySuccess.
                        // Any other session finishes at once.
                        if (provider == SocialProvider.Instagram) {
                            InstagramMigrateDialogFragment.createAndShow(requireActivity(),
                                    InstagramMigrateDialogFragment.Type.LOGGED_IN_IG, new CompositionLoginCallback(CompositionLoginFragment.this));
                        } else if (mIsMigrateIg) {
                            mPendingNotifySuccess = provider;
                            InstagramMigrateDialogFragment.createAndShow(requireActivity(),
                                    InstagramMigrateDialogFragment.Type.MERGE_FB, new CompositionLoginCallback(CompositionLoginFragment.this));
                        } else {
                            notifySuccess(provider);
                        }
                    }

                    @Override
                    public void onFailure(Call<CompositionAPI.Session> call, Throwable t) {
                        // Network or conversion failures are reported through ErrorHandler with
                        // the application context, and only while the fragment is alive.
                        if (!UtilsCommon.isDead(CompositionLoginFragment.this)) ErrorHandler.handle(context, t, getView());
                    }
                });
    }

    /** Signed in: the screen answers RESULT_OK with its launch extras. */
    public void notifySuccess(SocialProvider provider) {
        Activity activity = requireActivity();
        activity.setResult(Activity.RESULT_OK, new Intent().putExtras(activity.getIntent()));
        // finish comes after setResult, since a result set after finishing is not delivered to the
        // caller.
        activity.finish();
    }
}
