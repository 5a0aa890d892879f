/*
 * Runs the share screen for a processing result: a ShareDrawTransitionFragment renders the
 * transition from the result's first source image to the result file, and a horizontal row lists a
 * save entry and every activity that accepts video/mp4 sends. A tap turns into a RenderCallback
 * that runs at once if the fragment already holds the rendered uri, and otherwise waits as the
 * fragment's renderCallback. Saving goes through DownloadViewModel, whose results
 * DownloadResultObserver receives. Sharing starts ShareDrawPrepareRunnable on its own thread.
 * startShare copies the rendered video into a given file and opens the chosen app with it.
 */
package com.norvenia.photolab.draw;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.informe.halloween.R;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.ShareAppsAdapter;
import com.norvenia.photolab.adapters.groups.ShareDownloadAdapter;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.AppShareItem;
import com.norvenia.photolab.services.download.DownloadInputData;
import com.norvenia.photolab.services.download.DownloadUniqueId;
import com.norvenia.photolab.services.download.DownloadViewModel;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.ShareActivityHelper;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.DownloadResultObserver;
import unnamed.ShareDrawPrepareRunnable;

/**
 * Shares a result as its before/after transition video: the transition is rendered (with its
 * progress), then saved or sent to the app picked in the row. A render error closes the screen.
 */
public class ShareDrawTransitionActivity extends ToolbarActivity implements OnItemClickListener {

    public static final String TAG = UtilsCommon.getTag(ShareDrawTransitionActivity.class.getSimpleName());

    public Uri mDownloadedUri;
    public long downloadedTime;
    public Toast downloadedNotice;
    /** True while the screen is resumed. */
    public boolean isUiVisible;
    private ShareDrawTransitionFragment fragment;
    private DownloadViewModel downloadViewModel;
    private GroupRecyclerViewAdapter adapter;
    private ShareAppsAdapter apps;

    /** The transition from the result's first source image to the result. */
    public static Intent createIntent(Context context, ProcessingResultEvent result) {
        return new Intent(context, ShareDrawTransitionActivity.class).putExtra(ProcessingResultEvent.EXTRA, result);
    }

    @Override
    public int getLayoutId() {
        return R.layout.share_activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProcessingResultEvent result = getIntent().getParcelableExtra(ProcessingResultEvent.EXTRA);
        // The fragment's "before" image is source 0, so the screen closes if there is no result or
        // no source.
        if (result == null || result.source.isEmpty()) {
            finish();
            return;
        }
        // After recreation the fragment manager restores the fragment. Reusing it avoids adding a
        // second fragment and starting a second render.
        fragment = (ShareDrawTransitionFragment) getSupportFragmentManager().findFragmentById(R.id.share_content);
        if (fragment == null) {
            fragment = ShareDrawTransitionFragment.newInstance(result.source.get(0).source.uri, result.resultUri);
            // commitNow attaches the fragment synchronously, before the rest of onCreate runs.
            getSupportFragmentManager().beginTransaction().replace(R.id.share_content, fragment).commitNow();
        }
        // Scoped to this activity, so a download survives configuration changes.
        downloadViewModel = new ViewModelProvider(this).get(DownloadViewModel.class);
        downloadViewModel.getResultLiveData().observe(this, new DownloadResultObserver(this));

        apps = new ShareAppsAdapter(this, this);
        List<AppShareItem> items = new ArrayList<>();
        // Each activity that resolves ACTION_SEND with video/mp4 becomes one item; with none, the
        // row has only the save entry.
        for (ResolveInfo info : getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_SEND).setType("video/mp4"), 0)) {
            items.add(new AppShareItem(info));
        }
        apps.setItems(items);
        // The save group comes first and the apps follow. onItemClick tells them apart by adapter
        // identity, not by position.
        adapter = new GroupRecyclerViewAdapter(TAG, Arrays.asList(new ShareDownloadAdapter(this, this), apps));
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        list.setAdapter(adapter);
        ((ViewGroup) findViewById(R.id.share_list)).addView(list);
    }

    @Override
    public void onResume() {
        super.onResume();
        isUiVisible = true;
    }

    @Override
    public void onPause() {
        isUiVisible = false;
        super.onPause();
    }

    /** Save, or an app: either waits for the rendered file. */
    @Override
    public void onItemClick(RecyclerView.ViewHolder holder, android.view.View view) {
        // A holder without a binding position, or a position outside every group, gives null, and
        // the tap is ignored.
        GroupRecyclerViewAdapter.PositionInfo at = adapter.getPositionInfo(holder.getBindingAdapterPosition());
        if (at == null) return;
        ShareDrawTransitionFragment.RenderCallback then;
        // Any group other than apps is the save entry.
        if (at.groupAdapter == apps) {
            AppShareItem app = apps.getItem(at.positionInGroup);
            // setClassName aims the send at the tapped activity directly, without a chooser.
            Intent intent = new Intent(Intent.ACTION_SEND).setType("video/mp4")
                    .setClassName(app.info.activityInfo.packageName, app.info.activityInfo.name);
            // The share ignores the uri argument and starts ShareDrawPrepareRunnable off the main
            // thread.
            then = uri -> new Thread(new ShareDrawPrepareRunnable(this, intent, app), TAG).start();
        } else {
            // The download is keyed by the rendered file's uri.
            then = uri -> downloadViewModel.download(new DownloadInputData(new DownloadUniqueId(Uri.parse(uri)), null, false, false, null));
        }
        // If the render is not done, this replaces any earlier pending callback, so only the last
        // tap before the file is ready is acted on.
        if (fragment.mSavedVideoUriString != null) then.onRendered(fragment.mSavedVideoUriString);
        else fragment.renderCallback = then;
    }

    /** Copies the rendered video into the share file and sends that to the app. */
    public void startShare(Intent intent, AppShareItem shareItem, File file) {
        try (FileInputStream in = new FileInputStream(Uri.parse(fragment.mSavedVideoUriString).getPath())) {
            UtilsCommon.copyToFile(in, file);
        } catch (Exception e) {
            // A failed copy is reported, and no app is started.
            ErrorHandler.handle(this, TAG, e);
            return;
        }
        ShareActivityHelper.attachStream(this, intent, Uri.fromFile(file));
        // The read grant lets the target app open the attached stream uri.
        startActivity(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }
}
