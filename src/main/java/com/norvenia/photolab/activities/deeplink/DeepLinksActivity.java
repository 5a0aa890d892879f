/*
 * Turns a link into a stack of intents on a background thread and hands them to DeepLinkJob.launch
 * together with mResult, which a DeepLinkStateObserver watches for this activity. Most types put
 * the main screen first so the target opens over it, and Tab returns only the main screen set to a
 * tab. Lookups run synchronously: the local database for categories and templates, the server for
 * compositions and user names. A failed server call posts an ERROR state carrying a
 * DeepLinkWebError with the link's cancel_url. mWebErrorCallback then opens that URL, if one is
 * given, and finishes.
 */
package com.norvenia.photolab.activities.deeplink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.CategoryActivity;
import com.norvenia.photolab.activities.CompositionRepostsActivity;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.activities.UserProfileActivity;
import com.norvenia.photolab.activities.portrait.CompositionCommentsActivityPortrait;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.fragments.FeedFragment;
import com.norvenia.photolab.fragments.WebErrorAlertDialog;
import com.norvenia.photolab.livedata.StatedData;
import com.norvenia.photolab.loaders.FeedLoader;
import com.norvenia.photolab.models.CategoryModel;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.models.neuroport.NeuroPortraitHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import retrofit2.Response;
import unnamed.DeepLinkStateObserver;
import unnamed.DeepLinkParamsTask;

/**
 * Opens what a link photolab://TYPE/ID names (TYPE as DeepLinkType.get reads it) over the main
 * screen (photolab://neuro_portraits: the neuro-portrait photo chooser); an unknown type opens the
 * main screen. A composition the web can't give shows the web error dialog with the link's
 * cancel_url.
 */
public class DeepLinksActivity extends BaseActivity {
    private static Intent sTargetIntent;

    /**
     * Created and observed in onCreate before the worker thread starts, so the thread never sees
     * it null; the error path uses postValue because it runs off the main thread.
     */
    public MutableLiveData<StatedData<Intent[]>> mResult;

    /**
     * Receives the cancel_url from the error dialog: a non-empty one opens as a view intent, and
     * either way this screen closes.
     */
    public final WebErrorAlertDialog.Callback mWebErrorCallback = cancelUrl -> {
        if (!TextUtils.isEmpty(cancelUrl)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(cancelUrl)));
        }
        finish();
    };

    public static void setTargetIntent(Intent intent) {
        sTargetIntent = intent;
    }

    /**
     * The action string is parsed as the link Uri that onCreate reads, and v1, v2 and the two
     * flags ride along as extras; NEW_TASK lets a non-activity context start it.
     */
    public static Intent buildDeepLinkIntent(Context context, String action, String v1, String v2,
                                             boolean onboardingInProgress, boolean fromNotification) {
        return new Intent(context, DeepLinksActivity.class).setData(Uri.parse(action))
                .putExtra("v1", v1).putExtra("v2", v2)
                .putExtra("onboarding_in_progress", onboardingInProgress)
                .putExtra("from_foreground_notification", fromNotification)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    public boolean usesDefaultToolbar() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mResult = new MutableLiveData<>();
        mResult.observe(this, new DeepLinkStateObserver(this));
        Uri uri = getIntent().getData();
        Context context = getApplicationContext();
        // A plain thread, because buildIntents blocks on database and network calls.
        new Thread(() -> {
            try {
                DeepLinkJob.launch(context, buildIntents(context, uri), true, mResult);
            } catch (IOException e) {
                // An IOException only comes from a server call, which needs a parsed id, so uri is
                // non-null here.
                DeepLinkWebError error = new DeepLinkWebError(new DeepLinkWebError.Data(uri.getQueryParameter("cancel_url")), e);
                mResult.postValue(new StatedData<>(StatedData.State.ERROR, null, error, null, null));
            } catch (NumberFormatException e) {
                // a link with a non-numeric id is an unknown link: the main screen
                DeepLinkJob.launch(context, new Intent[]{MainActivity.buildIntent(context)}, true, mResult);
            }
        }).start();
    }

    /**
     * Example: a User link whose last segment is 42 gives the main screen plus user 42's profile,
     * titled from 42's feed. A Category link whose id has no database row gives the main screen
     * alone.
     */
    private static Intent[] buildIntents(Context context, Uri uri) throws IOException {
        Intent main = MainActivity.buildIntent(context);
        // A null uri or host means no type, which leads to the main screen alone.
        DeepLinkType type = uri == null || uri.getHost() == null ? null : DeepLinkType.get(uri.getHost());
        // The id is the last path segment and is parsed per case, so a non-numeric one throws
        // NumberFormatException up to onCreate.
        String id = uri == null ? null : uri.getLastPathSegment();
        // Checked before the id test, since this link needs no id; a null chooser intent falls
        // back to the main screen alone.
        if (type == DeepLinkType.NeuroPortraits) {
            Intent chooser = NeuroPortraitHelper.builtPhotoChooserIntent(context, false);
            return chooser == null ? new Intent[]{main} : new Intent[]{main, chooser};
        }
        if (type == null || id == null) {
            return new Intent[]{main};
        }
        switch (type) {
            case Tab:
                // The whole uri is saved with the tab number before the main intent for that tab
                // is built; this case has no separate main intent underneath.
                DeepLinkParamsTask.save(context, Integer.parseInt(id), uri);
                return new Intent[]{MainActivity.buildIntent(context, Integer.parseInt(id), null)};
            case User:
                // The fetched name is null when the user has no posts, so the profile then has no
                // title and its unfollow dialog gets a null username.
                return new Intent[]{main, new Intent(context, UserProfileActivity.class)
                        .putExtra(FeedFragment.FeedType.EXTRA, FeedFragment.FeedType.USER.ordinal())
                        .putExtra(Intent.EXTRA_UID, Integer.parseInt(id))
                        .putExtra(Intent.EXTRA_TITLE, fetchUserName(context, Integer.parseInt(id)))};
            case Category:
            case Template:
                // One lookup serves both types: the flag selects categories and the id is read as
                // a long. No match gives the main screen alone.
                TypedContent content = DbHelper.getInstance(context).getContent(type == DeepLinkType.Category, Long.parseLong(id));
                if (content == null) {
                    return new Intent[]{main};
                }
                // The target is chosen by the returned object's class, not by the link type.
                return new Intent[]{main, content instanceof CategoryModel
                        ? CategoryActivity.createIntent(context, (CategoryModel) content)
                        : NewPhotoChooserActivity.createIntent(context, (TemplateModel) content).putExtra("from_deep_link", true)};
            case Combo:
                // Combo, Related and Comment each fetch the composition from the server first, so
                // any failure throws before an intent array is returned.
                return new Intent[]{main, NewPhotoChooserActivity.createIntent(context, fetchComposition(context, id))
                        .putExtra("from_deep_link", true)};
            case Related:
                return new Intent[]{main, CompositionRepostsActivity.newIntent(context, fetchComposition(context, id))};
            case Comment:
                return new Intent[]{main, new Intent(context, CompositionCommentsActivityPortrait.class)
                        .putExtra(TemplateModel.EXTRA, fetchComposition(context, id))};
            // Types without a case here open only the main screen.
            default:
                return new Intent[]{main};
        }
    }

    private static CompositionModel fetchComposition(Context context, String id) throws IOException {
        // A synchronous Retrofit call, which is allowed because this runs on the worker thread.
        Response<CompositionAPI.Doc> response = RestClient.getClient(context).fetchDoc(Long.parseLong(id)).execute();
        // An error status or an empty body becomes an IOException naming the code, for example
        // HTTP 404, so onCreate posts the web error.
        if (!response.isSuccessful() || response.body() == null) {
            throw new IOException("HTTP " + response.code());
        }
        // The doc goes in as a fresh mutable one-item list with an empty map, then the same body
        // object is wrapped with the source label deeplink.
        FeedLoader.joinTemplateModels(context, new HashMap<>(), new ArrayList<>(Collections.singletonList(response.body())), false);
        return new CompositionModel(context, response.body(), "deeplink");
    }

    /** The user's name as the user's posts give it; null without posts. */
    private static String fetchUserName(Context context, int uid) throws IOException {
        // The first page of the user's feed, with no paging arguments; a non-successful response
        // has a null body and so yields a null name rather than an error.
        List<CompositionAPI.Doc> docs = RestClient.getClient(context).userFeed(uid, null, null).execute().body();
        // The name is taken from the author of the first post.
        return docs == null || docs.isEmpty() ? null : docs.get(0).user.getShortPrintName();
    }
}
