/*
 * Lets the user pick stickers and returns the chosen image URIs to the caller as an EXTRA_STREAM
 * result. The selection lives in SimpleImageSelectorImpl, which is sized from the occupied count
 * passed in the intent. Tapping a sticker whose group is not loaded opens AskDialogFrag instead of
 * selecting it. For a pro user and a paid-up group, openStickerGroup starts loader 1003. That
 * loader's progress arrives as sticky EventBus events shown in a ProgressDialog, and its result is
 * toggled into the selection. The loader arguments, selection, progress and occupied count are
 * saved and restored across recreation. A ContentObserver on the sync URI shows or hides the
 * toolbar progress bar.
 */
package com.norvenia.stickers.activity;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.stickers.R;
import com.norvenia.stickers.data.RecentSticker;
import com.norvenia.stickers.data.StickerCollectionSource;
import com.norvenia.stickers.events.StickLoadProgressEvent;
import com.norvenia.stickers.fragments.AskDialogFrag;
import com.norvenia.stickers.fragments.StickersFragment;
import com.norvenia.stickers.loaders.PrepareImageLoader;
import com.norvenia.stickers.loaders.RemoteStickerCollectionLoader;
import com.norvenia.stickers.models.ImageSelector;
import com.norvenia.stickers.models.SimpleImageSelectorImpl;
import com.norvenia.stickers.models.StickersGroup;
import com.norvenia.stickers.service.StickInstallReceiver;
import com.norvenia.stickers.sync.SyncStickerService;
import com.norvenia.stickers.utils.IStickerAnalyticsTracker;
import com.norvenia.stickers.utils.StickerMarket;
import com.norvenia.stickers.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;
import com.norvenia.stickers.utils.toast.ToastUtils;

import java.io.FileNotFoundException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SticksCollection extends BaseActivity implements ImageSelector, LoaderManager.LoaderCallbacks<RemoteStickerCollectionLoader.Result> {
    private static final String TAG = "SticksCollection";

    /**
     * Used as the occupied count when the intent or its extra is missing.
     */
    public static final int defaultCode = 0;

    /**
     * One key serves both as the intent extra read on first creation and as the saved-state entry.
     */
    private static final String EXTRA_OCCUPIED_COUNT = "EXTRA_OCCUPIED_COUNT";
    private static final String EXTRA_PROGRESS_CURRENT = "EXTRA_PROGRESS_CURRENT";
    private static final String EXTRA_PROGRESS_MAX = "EXTRA_PROGRESS_MAX";
    private static final String EXTRA_STICKER_LOADER_BUNDLE = "EXTRA_STICKER_LOADER_BUNDLE";

    /**
     * Non-null only while a download loader started by openStickerGroup is pending. It is cleared
     * on result, reset or a back-key cancel.
     */
    public Bundle loaderArgs;
    /**
     * Number of sticker slots already used by the caller, handed to the selector as its starting
     * count.
     */
    public int occupiedCount;
    public Toolbar toolbar;
    /**
     * Null whenever no download progress is on screen. dismissProgress resets it so the next
     * updateProgress builds a new dialog.
     */
    public ProgressDialog progressDialog;
    public TextView countView;
    public SimpleImageSelectorImpl imageSelector;
    @Nullable
    public StickersGroup stickersGroup;

    public ContentObserver syncObserver;

    @Override
    public void onDestroy() {
        // The dialog's window belongs to this activity, so it is dismissed before the activity is
        // destroyed.
        dismissProgress();
        if (syncObserver != null) {
            getContentResolver().unregisterContentObserver(syncObserver);
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a download is pending, so onCreate can reconnect to loader 1003 with
        // the same arguments.
        if (loaderArgs != null) {
            outState.putBundle(EXTRA_STICKER_LOADER_BUNDLE, loaderArgs);
        }
        // The selection is saved only when non-empty. onCreate restores it only if the key is
        // present.
        if (imageSelector.getCount() > 0) {
            outState.putParcelableArrayList("selectedImages", imageSelector.getSelectedImages());
        }
        // Progress is saved only while the dialog exists. onCreate then calls updateProgress,
        // which rebuilds the dialog at the same position.
        if (progressDialog != null) {
            outState.putInt(EXTRA_PROGRESS_MAX, progressDialog.getMax());
            outState.putInt(EXTRA_PROGRESS_CURRENT, progressDialog.getProgress());
        }

        outState.putInt(EXTRA_OCCUPIED_COUNT, occupiedCount);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stckr_stickers_screen);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.stckr_ic_back);
        toolbar.setTitle(R.string.stickers_title);
        // The menu is inflated into the toolbar itself, because BaseActivity keeps the activity
        // options menu hidden.
        toolbar.inflateMenu(R.menu.stckr_stickers);
        MenuItem button = toolbar.getMenu().findItem(R.id.button_apply);
        if (button != null) {
            View badge = button.getActionView();
            // The listener goes on the item's action view, since a menu item showing a custom view
            // delivers its clicks to that view.
            badge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current selection is returned with RESULT_OK, and then one
                    // "sticker_added" event is sent per URI with its host and last path segment.
                    ArrayList<Uri> images = getSelectedImages();
                    Intent intent = new Intent();
                    intent.putExtra(Intent.EXTRA_STREAM, images);
                    setResult(RESULT_OK, intent);
                    finish();

                    for (Uri image : images) {
                        IStickerAnalyticsTracker analyticsAgent = Utils.getAnalyticsTracker(SticksCollection.this);
                        EventParams.Builder params = EventParams.newBuilder();
                        params.putString("host", image.getHost());
                        params.putString("lastPathSegment", image.getLastPathSegment());
                        analyticsAgent.sendEvent(SticksCollection.this,
                                "sticker_added", params.build());
                    }
                }
            });
            // Badge text view inside the apply button's action view. updateSelectionCount writes
            // the count there.
            countView = badge.findViewById(android.R.id.text1);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final ProgressBar progressBar = toolbar.findViewById(R.id.toolbar_progress_bar);

        Context context = getApplicationContext();
        // The toolbar spinner mirrors the "is_syncing" flag in the "stick_sync" preferences, read
        // once here and again on every sync notification.
        boolean isSyncing = context.getSharedPreferences("stick_sync", MODE_PRIVATE)
                .getBoolean("is_syncing", false);
        progressBar.setVisibility(isSyncing ? View.VISIBLE : View.GONE);
        // The handler runs on the main looper, so onChange may change the progress bar's
        // visibility directly.
        syncObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                boolean isSyncing = SticksCollection.this.getApplicationContext()
                        .getSharedPreferences("stick_sync", MODE_PRIVATE)
                        .getBoolean("is_syncing", false);
                progressBar.setVisibility(isSyncing ? View.VISIBLE : View.GONE);
            }
        };
        // With notifyForDescendants set to true, a change to any URI under SYNC_URI triggers
        // onChange. The observer is removed in onDestroy.
        getContentResolver().registerContentObserver(SyncStickerService.SYNC_URI, true, syncObserver);
        // After recreation the saved count takes precedence over the launch intent.
        if (savedInstanceState != null) {
            occupiedCount = savedInstanceState.getInt(EXTRA_OCCUPIED_COUNT);
        } else {
            Intent intent = getIntent();
            occupiedCount = (intent != null) ? intent.getIntExtra(EXTRA_OCCUPIED_COUNT, defaultCode) : defaultCode;
        }
        // The selector's limit is Utils.getMaxStickerCount plus one, and it starts from the
        // occupied count.
        imageSelector = new SimpleImageSelectorImpl(getApplicationContext(), occupiedCount,
                Utils.getMaxStickerCount(this) + 1,
                new SimpleImageSelectorImpl.Callback() {
                    @Override
                    public void onSelectedImagesChanged() {
                        updateSelectionCount();

                        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                        if (!(fragment instanceof StickersFragment)) {
                            return;
                        }

                        StickersFragment.NaviDrawer drawer = ((StickersFragment) fragment).naviDrawer;
                        if (drawer != null) {
                            drawer.close();
                        }
                    }
                }
        );

        FragmentManager fm = getSupportFragmentManager();
        // The fragment is added only when the container is empty. After recreation the fragment
        // manager has already restored it, and adding another would stack a duplicate.
        if (fm.findFragmentById(R.id.content_frame) == null) {
            StickersFragment fragment = new StickersFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, fragment, "StickerStripsFragment")
                    .commit();
        }
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("selectedImages")) {
                ArrayList<Uri> uris = savedInstanceState.getParcelableArrayList("selectedImages");
                // Restored only after imageSelector exists, because setSelectedImages needs it.
                imageSelector.setSelectedImages(uris);
            }
            if (savedInstanceState.containsKey(EXTRA_STICKER_LOADER_BUNDLE)) {
                loaderArgs = savedInstanceState.getBundle(EXTRA_STICKER_LOADER_BUNDLE);
                LoaderManager loaderManager = LoaderManager.getInstance(this);
                // initLoader reattaches to a still-running loader 1003 if one exists, and
                // otherwise starts a new one with the saved arguments.
                loaderManager.initLoader(1003, loaderArgs, this);
            }
            if (savedInstanceState.containsKey(EXTRA_PROGRESS_CURRENT)) {
                // Falls back to max 100 and current 0 if an entry is missing.
                updateProgress(savedInstanceState.getInt(EXTRA_PROGRESS_MAX, 100),
                        savedInstanceState.getInt(EXTRA_PROGRESS_CURRENT, 0));
            }
        }
        // Syncs the apply button and badge with any selection restored above.
        updateSelectionCount();

        // Reattach the listener to a dialog restored after recreation
        Fragment askFragment = getSupportFragmentManager().findFragmentByTag("AskDialogFrag");
        // The tag matches the one AskDialogFrag is looked up by after recreation.
        AskDialogFrag askDialog = askFragment instanceof AskDialogFrag ? (AskDialogFrag) askFragment : null;
        if (askDialog != null) {
            askDialog.listener = positiveClickListener;
        }

        // Runs only on first creation, so an install notice is not shown again after a rotation.
        // Later intents go through onNewIntent.
        if (savedInstanceState == null) {
            handleInstalledPackage(getIntent());

            setReceiverEnabled(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Progress events are received only between onStart and onStop. Because the subscriber is
        // sticky, the last progress event posted while stopped is delivered on registration.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(StickLoadProgressEvent event) {
        // The sticky event is removed once consumed so it is not replayed at the next
        // registration.
        EventBus.getDefault().removeStickyEvent(event.getClass());
        if (UtilsCommon.isDead(this)) {
            return;
        }
        updateProgress(event.max, event.current);
    }

    /**
     * For a paid group the user is asked first. Otherwise the group is opened at once with no
     * preselected URI.
     */
    public void promptOrBuy(Uri groupUri, boolean paid) {
        if (paid) {
            AskDialogFrag.show(this, true, null, positiveClickListener);
        } else {

            buyStickerGroup(null);
        }
    }

    @Override
    public void finish() {
        super.finish();

        // The install receiver is disabled after every finish(), pairing with the enable in
        // onCreate.
        setReceiverEnabled(false);
    }

    @Override
    public void onCaptureImage() {
    }

    public void promptDownload(Uri groupUri) {
        AskDialogFrag.show(this, false, null, positiveClickListener);


    }

    /**
     * The dialog answer is sent as a "stickers_group_download_prompt" event carrying the group
     * name and "accept" or "skip". Nothing is sent when no group is set.
     */
    public AskDialogFrag.PositiveClickListener positiveClickListener = new AskDialogFrag.PositiveClickListener() {
        public final void onPositiveClick(boolean accept) {
            if (stickersGroup != null) {
                final String groupName = stickersGroup.groupName;

                final IStickerAnalyticsTracker analyticsAgent = Utils.getAnalyticsTracker(SticksCollection.this);
                final EventParams.Builder params = EventParams.newBuilder();
                params.putString("groupName", groupName);
                params.putString("accept", accept ? "accept" : "skip");
                analyticsAgent.sendEvent(SticksCollection.this,
                        "stickers_group_download_prompt", params.build());
            }
        }
    };

    /**
     * The field is copied to a local before the null check. A null group is logged with Log.wtf
     * and nothing is opened. Otherwise the group is opened and then "stickers_group_buy_click" is
     * sent.
     */
    public final void buyStickerGroup(Uri selectedUri) {
        StickersGroup stickersGroup = this.stickersGroup;
        if (stickersGroup == null) {
            Log.wtf(TAG, "buyStickerGroup NULL stickersGroup");
            return;
        }
        openStickerGroup(stickersGroup, selectedUri);

        String groupName = stickersGroup.groupName;

        IStickerAnalyticsTracker analyticsAgent = Utils.getAnalyticsTracker(this);
        EventParams.Builder params = EventParams.newBuilder();
        params.putString("groupName", groupName);
        analyticsAgent.sendEvent(this,
                "stickers_group_buy_click", params.build());
    }

    /**
     * Each missing piece (toolbar, menu or apply item) makes this return quietly. The apply button
     * is visible only with at least one selection, and the badge shows the count, for example "3"
     * for three stickers.
     */
    public void updateSelectionCount() {
        if (toolbar == null) {
            return;
        }
        Menu menu = toolbar.getMenu();
        if (menu == null) {
            return;
        }
        MenuItem applyBtn = menu.findItem(R.id.button_apply);
        if (applyBtn == null) {
            return;
        }
        applyBtn.setVisible(getSelectedImages().size() > 0);
        if (countView != null) {
            countView.setText(Integer.toString(getSelectedImages().size()));
        }
    }

    /**
     * The field is set to null even when the dialog was already null, so onSaveInstanceState stops
     * saving progress.
     */
    public final void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        this.progressDialog = null;
    }

    public final void openStickerGroup(@NonNull StickersGroup stickersGroup,
                                       @Nullable Uri selectedUri) {
        // Paid-up groups are downloaded here, others are opened in the market
        if (Utils.isPro(this.getApplicationContext()) && stickersGroup.isPaidUp()) {
            // The group's URIs go to the loader under "load_uris", and the tapped URI under
            // "selected_uri". The loader's result URI is later toggled into the selection.
            ArrayList<Uri> uris = stickersGroup.uris;
            loaderArgs = new Bundle();
            loaderArgs.putParcelableArrayList("load_uris", uris);
            loaderArgs.putParcelable("selected_uri", selectedUri);
            LoaderManager loaderManager = LoaderManager.getInstance(this);
            // restartLoader discards any loader 1003 already running and starts over with these
            // arguments.
            loaderManager.restartLoader(1003, loaderArgs, this);

            String groupName = stickersGroup.groupName;

            IStickerAnalyticsTracker analyticsAgent = Utils.getAnalyticsTracker(this);
            EventParams.Builder params = EventParams.newBuilder();
            params.putString("groupName", groupName);
            analyticsAgent.sendEvent(this,
                    "install_paid_up_stickers_click", params.build());
        } else {
            try {
                // A paid group for a pro user maps to the "pro_pack" app id suffix. Every other
                // case uses the group's own APK suffix.
                String appIdSuffix = (stickersGroup.paid &&
                        Utils.isPro(this)) ? "pro_pack" : stickersGroup.getApkIdSuffix();
                String appIdFull = Utils.getFullAppId(appIdSuffix);
                Application app = getApplication();
                // The market intent is started only when the Application object implements
                // StickerMarket.
                if (app instanceof StickerMarket) {
                    startActivity(((StickerMarket) app).getMarketIntent(this, appIdFull));
                } else {
                    new RuntimeException(
                            "Application must implement StickerMarket interface");
                }
            } catch (ActivityNotFoundException e) {
                String message = e.getMessage();
                ToastType type = ToastType.ERROR;
                // An error toast is shown with the exception's message when toastLimiter allows
                // it.
                if (Utils.toastLimiter.canShow(-1, message, type.isShort)) {
                    ToastUtils.makeToast(this, message, type).show();
                }
            }
        }
    }

    @Override
    public boolean toggleImageUri(@Nullable Uri uri) {
        // Returns true only when the selector toggled the URI. A null group or URI, or a group
        // that is not loaded, yields false.
        boolean result = false;

        if (stickersGroup != null && uri != null) {
            if (stickersGroup.isLoaded()) {
                result = imageSelector.toggleImageUri(uri);
            } else {
                // For a group that is not loaded, the dialog opens with the paid flag taken from
                // isPaid and with the tapped URI.
                if (stickersGroup.isPaid(getApplicationContext())) {
                    AskDialogFrag.show(this, true, uri, positiveClickListener);
                } else {
                    AskDialogFrag.show(this, false, uri, positiveClickListener);
                }
            }
        }
        return result;
    }

    @Override
    public boolean isSelectedImage(Uri image) {
        return imageSelector.isSelectedImage(image);
    }

    @Override
    public ArrayList<Uri> getSelectedImages() {
        return imageSelector.getSelectedImages();
    }

    @Override
    public boolean maxImageStickers() {
        return imageSelector.maxImageStickers();
    }

    @Override
    public void onBackPressed() {
        // An open navigation drawer in the sticker fragment takes the back press before the
        // activity does.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment instanceof StickersFragment) {
            StickersFragment.NaviDrawer drawer = ((StickersFragment) fragment).naviDrawer;
            if (drawer != null && drawer.isOpened()) {
                drawer.close();
                return;
            }
        }
        super.onBackPressed();
    }

    public final void handleInstalledPackage(Intent intent) {
        if (UtilsCommon.isDead(this) || intent == null) {
            return;
        }

        // Only intents carrying an "installed_pkg" extra whose package name starts with the
        // sticker-group prefix are handled.
        String packageName = intent.getStringExtra("installed_pkg");
        if (packageName == null) {
            return;
        }

        String appPrefix = "com.norvenia.stickers_group.";
        if (!packageName.startsWith(appPrefix)) {
            return;
        }

        try {
            // For example, "com.norvenia.stickers_group.abc" becomes "abc".
            String suffix = packageName.replace(appPrefix, "");

            StickerCollectionSource source = new StickerCollectionSource(this);
            // When no group names are found, nothing is shown and no event is sent.
            ArrayList<String> names = source.getGroupNames(suffix);

            if (names.isEmpty()) {
                return;
            }

            // The group names are shown one per line in a dialog, followed by a
            // "stickers_group_installed" event carrying the suffix.
            String message = TextUtils.join("\n", names);
            new MaterialAlertDialogBuilder(this, R.style.Theme_Stckr_Dialog)
                    .setTitle(R.string.stickers_installed)
                    .setMessage(message)
                    .setPositiveButton(R.string.stickers_dialog_ok, null)
                    .show();

            IStickerAnalyticsTracker analyticsAgent = Utils.getAnalyticsTracker(this);
            EventParams.Builder params = EventParams.newBuilder();
            params.putString("appIdSuffix", suffix);
            analyticsAgent.sendEvent(this,
                    "stickers_group_installed", params.build());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents delivered to the running screen get the same install check. Unlike onCreate,
        // this does not depend on saved state.
        handleInstalledPackage(intent);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<RemoteStickerCollectionLoader.Result> loader, RemoteStickerCollectionLoader.Result result) {
        handleLoadResult(result);
    }

    public void handleLoadResult(RemoteStickerCollectionLoader.Result result) {
        // On a finishing activity or a null result, the method returns before touching the dialog
        // or loaderArgs.
        if (isFinishing()) {
            return;
        } else if (result == null) {
            return;
        }
        // The dialog is dismissed and the arguments are cleared for every non-null result,
        // including errors and cancellations.
        dismissProgress();

        loaderArgs = null;
        Throwable error = result.error;
        boolean ignoreError = false;
        // An InterruptedException produces no toast and no selection.
        if (error instanceof InterruptedException) {
            ignoreError = true;
        }
        if (!ignoreError) {
            if (error != null) {
                Log.e(TAG, "onLoadFinished: Error. Show toast", error);
                int textId;
                boolean noSpace =
                        Utils.getFreeSpace(this) < 2000000L;
                error = result.error;
                if (error instanceof PrepareImageLoader.NoInternetException) {
                    textId = R.string.no_connection;
                } else if (error instanceof FileNotFoundException
                        || error instanceof SocketTimeoutException) {

                    textId = R.string.request_timeout;
                } else {
                    // An unmatched error reads as no free space when Utils.getFreeSpace returns
                    // under 2000000. Otherwise it is a generic image error.
                    textId = noSpace ? R.string.no_free_space : R.string.error_no_image;
                }

                Utils.showToast(this, textId, ToastType.ERROR);
            } else if (result.uri != null) {
                // The downloaded URI is toggled, so it is added unless it is already selected.
                imageSelector.toggleImageUri(result.uri);
                final RecentSticker recentSticker = new RecentSticker(this);
                final Uri recentUri = result.uri;
                // Recording the recent sticker runs on a new thread instead of the main thread.
                // The final locals are captured by the Runnable.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        recentSticker.add(recentUri);
                    }
                }).start();
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<RemoteStickerCollectionLoader.Result> loader) {
        // Clears the same state as a finished load so the reset loader is not restored later.
        dismissProgress();
        loaderArgs = null;
    }

    @NonNull
    @Override
    public Loader<RemoteStickerCollectionLoader.Result> onCreateLoader(int id, @Nullable Bundle args) {
        // Every loader id receives a RemoteStickerCollectionLoader with the given arguments. Only
        // id 1003 is requested here.
        return new RemoteStickerCollectionLoader(this, args);
    }

    // Install notifications are received only while this screen is open
    public final void setReceiverEnabled(boolean enabled) {
        ComponentName receiver = new ComponentName(this, StickInstallReceiver.class);
        PackageManager pm = getPackageManager();
        int mode = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        // DONT_KILL_APP lets the app's process keep running when the component state changes.
        pm.setComponentEnabledSetting(receiver, mode, PackageManager.DONT_KILL_APP);
    }

    public final void updateProgress(int max, int current) {
        // The dialog is built lazily and is not cancelable, so only the key listener below can end
        // it early. Its max is set only at creation, and later max values are ignored.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(max);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Back cancels the running download
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        LoaderManager loaderManager = LoaderManager.getInstance(SticksCollection.this);
                        // The arguments are cleared before cancelling so a later save will not
                        // restart the download. The loader is destroyed even when none exists.
                        Loader loader = loaderManager.getLoader(1003);
                        if (loader != null) {
                            loaderArgs = null;
                            loader.cancelLoad();
                        }
                        loaderManager.destroyLoader(1003);
                        dismissProgress();
                    }
                    // Returning false leaves the key event unconsumed. The dialog has already been
                    // dismissed above.
                    return false;
                }
            });
        }
        // Reaching the max closes the dialog. For example, max 100 with current 100 dismisses it,
        // while current 40 shows 40 of 100.
        if (current >= max) {
            dismissProgress();
        } else {
            progressDialog.setProgress(current);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
                progressDialog.setProgress(current);
            }
        }
    }
}
