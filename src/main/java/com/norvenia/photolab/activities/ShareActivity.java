/*
 * Save and share screen for one result. onCreate closes the screen when the template or result is
 * missing, shows the result, and fills a horizontal list from two adapters: a save entry, then one
 * entry per app that answers the share intent. A click asks for storage permission, then save
 * starts a download through ShareActivityHelper and logs the share, remembering the app in
 * pendingApp. The download view model's live data calls onDownloaded, which clears the value and
 * either shows a saved notice or sends the file to that app. pendingApp survives recreation
 * through its ResolveInfo in the saved state.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.informe.halloween.R;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.ShareAppsAdapter;
import com.norvenia.photolab.adapters.groups.ShareDownloadAdapter;
import com.norvenia.photolab.draw.ShareDrawTransitionActivity;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.AppShareItem;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.download.DownloadResult;
import com.norvenia.photolab.services.download.DownloadUniqueId;
import com.norvenia.photolab.services.download.DownloadViewModel;
import com.norvenia.photolab.services.download.Downloader;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.photolab.utils.ShareActivityHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The share screen of a result: the result, a row with save and the apps that take an image, and
 * the before/after transition. Save goes through ShareActivityHelper (counted, then its follow-up);
 * an app gets the saved file.
 */
public class ShareActivity extends ToolbarActivity implements OnItemClickListener {

    public static final String TAG = UtilsCommon.getTag(ShareActivity.class.getSimpleName());

    private TemplateModel template;
    private ProcessingResultEvent result;
    private DownloadViewModel downloadViewModel;
    private GroupRecyclerViewAdapter adapter;
    private ShareAppsAdapter apps;
    /** The app waiting for the saved file; null for a save. */
    private AppShareItem pendingApp;
    private final PermissionHelper permissionHelper = new PermissionHelper(this);

    /**
     * originalUri and media: what is saved in place of the result (DownloadInputData's uri and
     * source); tag and extras tell the result apart when saved; watermark, uriExtension, shareId and
     * analyticsId go to the share analytics. from (where it opens from) is logged by the caller.
     */
    public static Intent createIntent(Context context, double sessionId, TemplateModel template, ProcessingResultEvent result,
                                      Uri originalUri, Uri media, Bundle extras, boolean watermark, String uriExtension,
                                      String from, String tag, String shareId, String analyticsId) {
        // Each argument travels under its own key; save reads the keys back from getIntent, and
        // from is not put in.
        return new Intent(context, ShareActivity.class)
                .putExtra(UploaderSensitiveActivity.EXTRA_SESSION_ID, sessionId)
                .putExtra(TemplateModel.EXTRA, template)
                .putExtra(ProcessingResultEvent.EXTRA, result)
                .putExtra("original_uri", originalUri)
                .putExtra("media", media)
                .putExtra("result_extras", extras)
                .putExtra("watermark", watermark)
                .putExtra("uri_extension", uriExtension)
                .putExtra("tag", tag)
                .putExtra("share_id", shareId)
                .putExtra("analytics_id", analyticsId);
    }

    @Override
    public int getContentLayoutId() {
        return R.layout.share_result;
    }

    @Override
    public void setupToolbarIcon() {
        setToolbarTitle(R.string.save_share_title);
        setToolbarNavigationIcon(R.drawable.ic_back);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        template = getIntent().getParcelableExtra(TemplateModel.EXTRA);
        result = getIntent().getParcelableExtra(ProcessingResultEvent.EXTRA);
        if (template == null || result == null) {
            finish();
            return;
        }
        Glide.with(this).load(result.resultUri).into((ImageView) findViewById(R.id.share_image));
        View transition = findViewById(R.id.share_transition);
        // The before/after transition is offered only when the result has a non-empty source.
        transition.setVisibility(result.source.isEmpty() ? View.GONE : View.VISIBLE);
        transition.setOnClickListener(v -> startActivity(ShareDrawTransitionActivity.createIntent(this, result)));

        // Restores the app a download was started for, so onDownloaded still shares to it after
        // recreation.
        if (savedInstanceState != null) {
            ResolveInfo pendingInfo = savedInstanceState.getParcelable("pending_app");
            if (pendingInfo != null) pendingApp = new AppShareItem(pendingInfo);
        }
        downloadViewModel = new ViewModelProvider(this).get(DownloadViewModel.class);
        // Saved files are named from the template and the kind of the download input.
        downloadViewModel.getDownloader().setNameOf(input -> ShareActivityHelper.buildShareFileName(template, input.getKind()));
        // Tied to this activity's lifecycle, so results arrive only while it is at least started.
        downloadViewModel.getResultLiveData().observe(this, this::onDownloaded);

        apps = new ShareAppsAdapter(this, this);
        List<AppShareItem> items = new ArrayList<>();
        // A share intent with no uri is used only to find apps that accept it; each match becomes
        // an item.
        for (ResolveInfo info : getPackageManager().queryIntentActivities(ShareActivityHelper.createShareIntent(this, null), 0)) {
            items.add(new AppShareItem(info));
        }
        apps.setItems(items);
        // The save group comes first and the apps after it, and getPositionInfo maps a list
        // position back to its group.
        adapter = new GroupRecyclerViewAdapter(TAG, Arrays.asList(new ShareDownloadAdapter(this, this), apps));
        RecyclerView list = findViewById(R.id.share_apps);
        list.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        list.setAdapter(adapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingApp != null) outState.putParcelable("pending_app", pendingApp.info);
    }

    /** Save, or share to an app: both save the result first. */
    @Override
    public void onItemClick(RecyclerView.ViewHolder holder, View view) {
        GroupRecyclerViewAdapter.PositionInfo at = adapter.getPositionInfo(holder.getBindingAdapterPosition());
        // A null position info ends the click with nothing done.
        if (at == null) return;
        // A click in the apps group picks that app; any other click, the save entry, leaves app
        // null.
        AppShareItem app = at.groupAdapter == apps ? apps.getItem(at.positionInGroup) : null;
        permissionHelper.requestPermission(PermissionHelper.STORAGE_PERMISSION, null, true, granted -> {
            // The callback can come after the screen closed, so nothing is saved unless every
            // permission was granted and the screen is alive.
            if (PermissionHelper.allGranted(granted) && !isFinishingOrDestroyed()) save(app);
        });
    }

    private void save(AppShareItem app) {
        Intent intent = getIntent();
        // Set before the download starts, so onDownloaded knows whether to share and to which app.
        pendingApp = app;
        // The result uri with tag and extras identifies this download.
        DownloadUniqueId id = new DownloadUniqueId(result.resultUri, intent.getStringExtra("tag"), intent.getBundleExtra("result_extras"));
        ShareActivityHelper.shareDownloadedResult(this, downloadViewModel, id, intent.getParcelableExtra("original_uri"),
                app != null, intent.getParcelableExtra("media"));
        // Without an extension extra, the one of the result uri is logged.
        String extension = intent.getStringExtra("uri_extension");
        ShareActivityHelper.logShareAnalytics(this, app == null ? null : app.info, template, result,
                extension != null ? extension : Utils.getExtension(result.resultUri), intent.getBooleanExtra("watermark", false),
                intent.getStringExtra("share_id"), intent.getStringExtra("analytics_id"), app == null);
    }

    /** A save is told; a share sends the saved file to the app. */
    private void onDownloaded(DownloadResult downloaded) {
        if (downloaded == null) return;
        // Clearing the value stops the same result from being handled again, since live data hands
        // its last value to a new observer.
        downloadViewModel.getResultLiveData().setValue(null);
        AppShareItem app = pendingApp;
        // Consumed once, so a later save is not sent to this app.
        pendingApp = null;
        if (app == null) {
            Downloader.Companion.createDownloadedNotice(this, result.kind).show();
            return;
        }
        Intent intent = ShareActivityHelper.createShareIntent(this, downloaded.getUri())
                .setClassName(app.info.activityInfo.packageName, app.info.activityInfo.name)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }
}
