/*
 * Save-and-share screen for a web processing result. onCreate needs extras holding a session id
 * and WebShareData, and from them builds or restores a WebShareProcessor. It then fills
 * share_content with a WebShareFragment showing the result image and share_list with a
 * WebShareListFragment listing providers and content kinds. shareCallback marks the activity
 * RESULT_OK after a share and can close it. The toolbar menu and a delayed auto-save are added
 * only when the share data asks for them.
 */
package com.norvenia.photolab.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.informe.halloween.R;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.fragments.WebShareFragment;
import com.norvenia.photolab.fragments.WebShareListFragment;
import com.norvenia.photolab.models.AppShareItem;
import com.norvenia.photolab.models.WebShareData;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.web.WebShareProcessor;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;

import unnamed.WebShareAutoSaveRunnable;
import unnamed.WebShareMenuItemListener;

public class WebShareActivity extends ToolbarActivity {

    public static final String TAG = UtilsCommon.getTag(WebShareActivity.class.getSimpleName());

    public WebShareData shareData;

    /**
     * This helper is created with the activity and passed to each WebShareProcessor built in
     * onCreate.
     */
    public final PermissionHelper permissionHelper = new PermissionHelper(this);

    /**
     * After a share, this sets RESULT_OK so the caller can tell that something was shared. It then
     * closes with the exit transition, but only if the share data asks to close after sharing.
     */
    public final WebShareProcessor.OnShareCallback shareCallback
            = new WebShareProcessor.OnShareCallback() {
        @Override
        public void onShare() {
            if(UtilsCommon.isDead(WebShareActivity.this)) return;

            WebShareActivity.this.setResult(Activity.RESULT_OK);

            if (shareData.getCloseAfterShare()) {
                WebShareActivity.this.finishAfterTransition();
            }
        }
    };

    public WebShareProcessor shareProcessor = null;

    @Override
    public int getLayoutId() {
        return R.layout.share_activity;
    }

    @Override
    public void setupToolbarIcon() {
        this.setToolbarTitle(R.string.save_share_title);
        this.setToolbarNavigationIcon(R.drawable.ic_back);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extras must be non-empty and contain session_id; otherwise the screen closes before
        // any view is touched.
        final Intent intent = getIntent();
        final Bundle args = intent == null ? null : intent.getExtras();
        if (UtilsCommon.isEmpty(args) || !args.containsKey("session_id")) {
            Log.e(TAG, "Empty intent extras!");
            finish();
            return;
        }

        shareData = args.getParcelable(WebShareData.Companion.getEXTRA());

        // Restore the processor state saved before recreation, if any
        final Bundle processorState = getSavedStateRegistry().consumeRestoredStateForKey(WebShareProcessor.SAVED_STATE_KEY);
        // consumeRestoredStateForKey returns the bundle at most once and returns null on a fresh
        // start; it works only after super.onCreate has restored the registry. A restored
        // processor takes its session id, share data, chosen app item and downloaded file path
        // from that bundle, not from the intent.
        shareProcessor = processorState == null ? null : new WebShareProcessor(
                this,
                processorState.getDouble("session_id"),
                (WebShareData) processorState.getParcelable(WebShareData.Companion.getEXTRA()),
                shareCallback,
                (AppShareItem) processorState.getParcelable(AppShareItem.EXTRA),
                processorState.getString("downloaded_remote_result_file"),
                permissionHelper
        );
        // A fresh processor takes its session id from the intent and starts with no chosen app and
        // no downloaded file.
        if (shareProcessor == null) {
            final double sessionId = args.getDouble("session_id");
            shareProcessor = new WebShareProcessor(
                    this,
                    sessionId,
                    shareData,
                    shareCallback,
                    null,
                    null,
                    permissionHelper
            );
        }

        // The share URL (as a string, or null) and the remote result URI together decide which
        // content kinds the list fragment offers.
        final String urlToShow = shareData.getShareUrl() == null
                ? null : shareData.getShareUrl().toString();

        final Uri webResultUri = shareData.getRemoteResultUri();
        final ArrayList<ProcessingResultEvent.Kind> kinds = WebShareProcessor.getContentKinds(urlToShow, webResultUri);

        final View shareListLayoutView = findViewById(R.id.share_list);
        Utils.applyBottomInsets(this, shareListLayoutView);

        // Both fragments are replaced on every onCreate, including after recreation, so their
        // arguments always match the current share data.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment shareFragment = new WebShareFragment();
        Bundle shareArgs = new Bundle();
        shareArgs.putParcelable("image_to_show", webResultUri);
        shareArgs.putBoolean("no_sound", shareData.getNoSound());
        shareFragment.setArguments(shareArgs);
        ft.replace(R.id.share_content,
                shareFragment,
                WebShareFragment.TAG);
        Fragment shareListFragment = new WebShareListFragment();
        Bundle shareListArgs = new Bundle();
        shareListArgs.putIntArray("providers", shareData.getProviders());
        shareListArgs.putParcelableArrayList(ProcessingResultEvent.Kind.EXTRA, kinds);
        shareListArgs.putStringArray("ig_share_to", shareData.getIgData().getIgShareTo());
        shareListFragment.setArguments(shareListArgs);
        ft.replace(R.id.share_list, shareListFragment, WebShareListFragment.TAG);
        ft.commit();

        // The share menu and WebShareMenuItemListener are installed only when the provider list
        // contains 0. Since mToolbar may be null, the listener is attached only when the toolbar
        // exists.
        if (shareData.getProviders() != null && Utils.contains(shareData.getProviders(), 0)) {
            final int menuId = R.menu.share;
            this.inflateToolbarMenu(menuId);

            final WebShareMenuItemListener mil = new WebShareMenuItemListener(this);
            if (mToolbar != null) mToolbar.setOnMenuItemClickListener(mil);
        }

        // Auto-save runs only on first creation and fires one second after setup, so recreation
        // does not trigger it again.
        if (savedInstanceState == null && shareData.getAutoSave()) {
            new Handler().postDelayed(new WebShareAutoSaveRunnable(this), 1000L);
        }
    }
}
