package com.norvenia.photolab.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.annotation.AttrRes;
import androidx.annotation.Nullable;
import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.norvenia.photolab.controls.recycler.ExtendedRecycledViewPool;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;

import icepick.Icepick;
import icepick.State;

/**
 * Base of the app's screens, on top of the sticker screens' base (class loaders, screen size,
 * start and stop reports, no options menu). It adds: back handling through an
 * OnBackPressedListener, then handleBackPress; up navigation; a lock against starting two
 * screens at once, lifted when this screen is resumed again; tasks to run on the next resume;
 * @State fields saved and restored through Icepick; the purchase calls, which go to the billing
 * client (its answers come to onPurchasesUpdated).
 */
public abstract class BaseActivity extends com.norvenia.stickers.activity.BaseActivity implements ActivityOrFragment {

    public interface OnBackPressedListener {
        /** systemBackKey is false when back comes from the toolbar. Returns true when consumed. */
        boolean onBackPressed(boolean systemBackKey);
    }

    @Nullable
    public OnBackPressedListener onBackPressedListener;

    /** Runs once each, at the next onResume. */
    public final List<Runnable> onResumeTasks = new ArrayList<>();

    public boolean activityResumed;

    @State
    public boolean photoChooserLaunched;

    private boolean activityStarting;
    private RecyclerView.RecycledViewPool recycledViewPool;
    private BillingClient billingClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (!usesDefaultToolbar()) supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    /** False for a screen whose window shows no title bar of the theme (one with no screen of its own). */
    public boolean usesDefaultToolbar() {
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        activityResumed = true;
        activityStarting = false;
        List<Runnable> tasks = new ArrayList<>(onResumeTasks);
        onResumeTasks.clear();
        for (Runnable task : tasks) {
            task.run();
        }
    }

    @Override
    public void onPause() {
        activityResumed = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
        super.onDestroy();
    }

    // back and up

    @Nullable
    public OnBackPressedListener getOnBackPressedListener() {
        return onBackPressedListener;
    }

    public void setOnBackPressedListener(@Nullable OnBackPressedListener listener) {
        onBackPressedListener = listener;
    }

    /** Back that no listener consumed; true when handled here. */
    public boolean handleBackPress() {
        return false;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        OnBackPressedListener listener = onBackPressedListener;
        if (listener != null && listener.onBackPressed(true)) return;
        if (handleBackPress()) return;
        super.onBackPressed();
    }

    /** The screen up navigation goes to (the manifest's parent), or null for none. */
    @Nullable
    public Intent getUpIntent() {
        return NavUtils.getParentActivityIntent(this);
    }

    /** Goes up to getUpIntent's screen and closes this one; false when there is none. */
    public boolean navigateUp() {
        Intent up = getUpIntent();
        if (up == null) return false;
        up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        onBeforeLeave();
        startActivity(prepareIntent(up));
        finish();
        return true;
    }

    /** Called before this screen is left for another one or finished; screens release what must not outlive it. */
    public void onBeforeLeave() {
    }

    /** The view that request errors are shown on (ErrorHandler's snackbar). */
    public View getErrorTarget() {
        return findViewById(android.R.id.content);
    }

    /** Closes this screen. */
    public void leave() {
        onBeforeLeave();
        finish();
    }

    // launching

    @Override
    public Intent prepareIntent(Intent intent) {
        return ToolbarActivity.copyLaunchExtras(this, intent);
    }

    public boolean isActivityStarting() {
        return activityStarting;
    }

    /** Blocks launches (isActivityStarting) until this screen is resumed again. */
    public void lockActivityStart() {
        activityStarting = true;
    }

    @Override
    public boolean isUiActionBlocked() {
        return activityStarting;
    }

    @Override
    public void markUiAction() {
        lockActivityStart();
    }

    public boolean isPhotoChooserLaunched() {
        return photoChooserLaunched;
    }

    public void markPhotoChooserLaunched() {
        photoChooserLaunched = true;
    }

    // state

    public boolean isFinishingOrDestroyed() {
        return UtilsCommon.isDead(this);
    }

    public boolean isFinishCompat() {
        return isFinishing();
    }

    public boolean isInstanceStateSaved() {
        return getSupportFragmentManager().isStateSaved();
    }

    @Override
    public boolean isDead() {
        return isFinishingOrDestroyed();
    }

    @Override
    public FragmentActivity getActivity() {
        return this;
    }

    @Override
    public Context requireContext() {
        return this;
    }

    // looks

    /** One pool for the lists of this screen, so their cells are shared. */
    public RecyclerView.RecycledViewPool getRecycledViewPool() {
        if (recycledViewPool == null) recycledViewPool = new ExtendedRecycledViewPool();
        return recycledViewPool;
    }

    /** The window background becomes the theme's colour attr. */
    public void applyBackgroundAttr(@AttrRes int attr) {
        TypedArray a = getTheme().obtainStyledAttributes(new int[]{attr});
        try {
            if (a.hasValue(0)) getWindow().setBackgroundDrawable(new ColorDrawable(a.getColor(0, 0)));
        } finally {
            a.recycle();
        }
    }

    /** The status bar colour of the activity's theme. */
    public int getThemeStatusBarColor(Activity activity) {
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.statusBarColor});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    public void setStatusBarColor(int color) {
        getWindow().setStatusBarColor(color);
    }

    public void restoreStatusBarColor(Activity activity) {
        setStatusBarColor(getThemeStatusBarColor(activity));
    }

    // purchases: bannerId and placement tell where the purchase was asked for

    /** The pro subscription, bought by subscribe and buyPro. */
    public static final String PRO_SUBSCRIPTION = "ultimate_pro";

    public void subscribe(@Nullable String bannerId, @Nullable String placement) {
        launchPurchase(PRO_SUBSCRIPTION, BillingClient.SkuType.SUBS);
    }

    public void buyPro(@Nullable String placement) {
        launchPurchase(PRO_SUBSCRIPTION, BillingClient.SkuType.SUBS);
    }

    public void purchaseInApp(String productId, @Nullable String bannerId, @Nullable String placement) {
        launchPurchase(productId, BillingClient.SkuType.INAPP);
    }

    /** A native ad of this screen was tapped (placement: where it sits, e.g. "native_cell"). */
    public void onAdClick(String placement) {
        com.norvenia.photolab.utils.analytics.AnalyticsEvent.adClickedInActivity(this, null, placement, null);
    }

    /** What the user owns comes again to onPurchasesUpdated. */
    public void restorePurchases() {
        BillingClient client = getBillingClient();
        List<Purchase> owned = new ArrayList<>(client.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList());
        Purchase.PurchasesResult inApp = client.queryPurchases(BillingClient.SkuType.INAPP);
        owned.addAll(inApp.getPurchasesList());
        onPurchasesUpdated(inApp.getBillingResult(), owned);
    }

    /** How a purchase flow or a restore ended; purchases is null when nothing was bought. */
    public void onPurchasesUpdated(BillingResult result, @Nullable List<Purchase> purchases) {
    }

    private void launchPurchase(String sku, String skuType) {
        if (isFinishingOrDestroyed()) return;
        getBillingClient().launchBillingFlow(this,
                BillingFlowParams.newBuilder().setSku(sku).setType(skuType).build());
    }

    private BillingClient getBillingClient() {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(this).setListener(this::onPurchasesUpdated)
                    .enablePendingPurchases().build();
        }
        return billingClient;
    }
}
