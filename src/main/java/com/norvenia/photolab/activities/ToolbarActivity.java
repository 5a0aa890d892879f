package com.norvenia.photolab.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.informe.halloween.R;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.glide.CircleTransform;

import unnamed.ToolbarMenuController;

/**
 * A screen with a toolbar. Its layout is getLayoutId (by default a coordinator with an app bar
 * holding the toolbar, and a content frame), with getContentLayoutId inflated into the content
 * frame and getExtraLayoutId into the app bar (0 for none); a getLayoutId of -1 makes the content
 * layout the whole screen. Menus are inflated into the toolbar; its navigation icon goes back
 * (the back listener first, as from the toolbar), then up.
 */
public abstract class ToolbarActivity extends BaseActivity {

    /** Extras that tell how the app was entered; they travel to the screens started from here. */
    private static final String[] LAUNCH_EXTRAS = {"from_deep_link", "from_foreground_notification"};

    @Nullable
    public Toolbar mToolbar;

    /** True while the enter transition of this screen runs. */
    public boolean transitionRunning;

    /** The toolbar's user picture (R.id.toolbar_avatar), hidden until setAvatar; null without one. */
    @Nullable
    public ImageView avatarView;

    @Nullable
    private View helpView;

    /** Keeps the toolbar menu in step with the screen's state; set by the screens that have one. */
    @Nullable
    public ToolbarMenuController menuController;

    /** True when the activity shows the main screen's bottom bar (a view R.id.bottom_bar). */
    public static boolean hasBottomBar(@Nullable FragmentActivity activity) {
        return activity != null && activity.findViewById(R.id.bottom_bar) != null;
    }

    /** Copies this activity's launch extras into intent; returns intent. */
    public static Intent copyLaunchExtras(@Nullable Activity activity, Intent intent) {
        Intent launch = activity == null ? null : activity.getIntent();
        if (launch != null) {
            for (String key : LAUNCH_EXTRAS) {
                if (launch.getBooleanExtra(key, false) && !intent.hasExtra(key)) intent.putExtra(key, true);
            }
        }
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        transitionRunning = savedInstanceState == null && getWindow().getSharedElementEnterTransition() != null;
        LayoutInflater inflater = getLayoutInflater();
        if (getLayoutId() == -1) {
            setContentView(getContentLayoutId());
        } else {
            setContentView(getLayoutId());
            ViewGroup content = findViewById(R.id.content_frame);
            if (content != null && getContentLayoutId() != 0) inflater.inflate(getContentLayoutId(), content, true);
        }
        ViewGroup extra = findViewById(R.id.app_bar_extra_container);
        if (extra != null && getExtraLayoutId() != 0) inflater.inflate(getExtraLayoutId(), extra, true);
        mToolbar = findViewById(R.id.toolbar);
        avatarView = findViewById(R.id.toolbar_avatar);
        helpView = findViewById(R.id.toolbar_help);
        setupToolbar();
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        transitionRunning = false;
    }

    // layout hooks

    @LayoutRes
    public int getLayoutId() {
        return R.layout.toolbar_activity;
    }

    @LayoutRes
    public int getContentLayoutId() {
        return 0;
    }

    @LayoutRes
    public int getExtraLayoutId() {
        return 0;
    }

    @Nullable
    public CoordinatorLayout getCoordinator() {
        return findViewById(R.id.coordinator_layout);
    }

    @Nullable
    public CoordinatorLayout getContentLayout() {
        return getCoordinator();
    }

    // toolbar

    @Nullable
    public Toolbar getToolbar() {
        return mToolbar;
    }

    /** The toolbar that holds the menu. */
    @Nullable
    public Toolbar getActionToolbar() {
        return getToolbar();
    }

    public boolean isToolbarEnabled() {
        return true;
    }

    /** Hides a disabled toolbar, else sets up its icon. */
    public void setupToolbar() {
        Toolbar toolbar = getToolbar();
        if (toolbar == null) return;
        if (!isToolbarEnabled()) {
            toolbar.setVisibility(View.GONE);
            return;
        }
        setupToolbarIcon();
    }

    public void setupToolbarIcon() {
        setToolbarNavigationIcon(R.drawable.ic_back);
    }

    public void setToolbarNavigationIcon(@DrawableRes int icon) {
        Toolbar toolbar = getToolbar();
        if (toolbar == null) return;
        toolbar.setNavigationIcon(icon);
        toolbar.setNavigationOnClickListener(v -> {
            OnBackPressedListener listener = onBackPressedListener;
            if (listener != null && listener.onBackPressed(false)) return;
            close(true);
        });
    }

    public void setToolbarTitle(@StringRes int title) {
        setToolbarTitle(getString(title), 0);
    }

    /** titleColor 0 keeps the theme's colour. */
    public void setToolbarTitle(@Nullable CharSequence title, @ColorInt int titleColor) {
        Toolbar toolbar = getToolbar();
        if (toolbar == null) return;
        toolbar.setTitle(title);
        if (titleColor != 0) toolbar.setTitleTextColor(titleColor);
    }

    public void setToolbarColor(@ColorInt int color) {
        Toolbar toolbar = getToolbar();
        if (toolbar != null) toolbar.setBackgroundColor(color);
    }

    /** The theme's colour of toolbar icons. */
    @ColorInt
    public int getToolbarIconColor() {
        TypedArray a = getTheme().obtainStyledAttributes(new int[]{R.attr.colorControlNormal});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    @Nullable
    public Menu getToolbarMenu() {
        Toolbar toolbar = getActionToolbar();
        return toolbar == null ? null : toolbar.getMenu();
    }

    /** Replaces the toolbar's menu. */
    public void inflateToolbarMenu(int menuId) {
        Toolbar toolbar = getActionToolbar();
        if (toolbar == null) return;
        toolbar.getMenu().clear();
        toolbar.inflateMenu(menuId);
    }

    public void setMenuItemClickListener(@Nullable Toolbar.OnMenuItemClickListener listener) {
        Toolbar toolbar = getActionToolbar();
        if (toolbar != null) toolbar.setOnMenuItemClickListener(listener);
    }

    /** Shows the user's picture, cut to a circle, in the toolbar. */
    public void setAvatar(@Nullable String url) {
        ImageView avatar = avatarView;
        if (avatar == null) return;
        avatar.setVisibility(View.VISIBLE);
        Glide.with(this).load(Utils.parseUri(url)).placeholder(R.drawable.userpic_default_small)
                .transform(new CircleTransform()).into(avatar);
    }

    /** Shows or hides the toolbar's help button. */
    public void setHelpVisible(boolean visible) {
        if (helpView != null) helpView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** What a click on the help button runs. */
    public void setHelpAction(@Nullable Runnable action) {
        if (helpView != null) helpView.setOnClickListener(action == null ? null : v -> action.run());
    }

    /** The profile header goes into the app bar's extra container, so only a layout with one can show it. */
    public boolean canShowProfileHeader() {
        return findViewById(R.id.app_bar_extra_container) != null;
    }

    @Override
    public View getErrorTarget() {
        CoordinatorLayout coordinator = getCoordinator();
        return coordinator != null ? coordinator : super.getErrorTarget();
    }

    // closing

    /** Closes the screen; from the toolbar it goes up when it can. */
    public void close(boolean fromToolbar) {
        if (fromToolbar && navigateUp()) return;
        leave();
    }

    @Override
    public boolean isUiActionBlocked() {
        return super.isUiActionBlocked() || transitionRunning;
    }
}
