/*
 * Static helpers shared across screens: content and server uris, file kinds by extension, accent
 * tints and insets for views, scene transitions, web views, pending-intent flags and file sharing,
 * small collection and number checks, and install ids. Most methods are stateless wrappers around
 * a platform or AndroidX call. The shared state is a private prefs file named after the tag.
 * storedId keeps its random ids there as strings, and shouldShowOnce keeps its once-only flags
 * there as booleans, so one key must never serve both.
 */
package com.norvenia.photolab.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.text.TextUtilsCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norvenia.photolab.fragments.EasterEggDialogFragment;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executor;

public class Utils {
    public static final String TAG = UtilsCommon.getTag("Utils");

    /**
     * This is the platform's shared AsyncTask pool, so work posted here competes for threads with
     * every other user of that pool.
     */
    public static final Executor EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;

    /**
     * The file name is the tag string, so changing the tag starts a fresh file, and new ids are
     * made and every once-only flag fires again.
     */
    private static final String PREFS_NAME = UtilsCommon.getTag("Utils");

    /** The app's own content uri of a path, observed with registerContentObserver / notifyChange. */
    public static Uri buildUri(String path) {
        // The path is appended as given, so a leading slash produces a double slash after the
        // authority.
        return Uri.parse("content://com.informe.halloween/" + path);
    }

    /** The server's base url; the test server (debug setting) is the same host under "test.". */
    public static String getServerUrl(Context context, String url, boolean useTestServer) {
        return useTestServer ? url.replaceFirst("://", "://test.") : url;
    }

    /** A web uri with the scheme the https debug setting picks (https unless it is turned off). */
    public static Uri correctHttpScheme(Context context, Uri uri) {
        // Non-web uris such as content or file uris pass through unchanged.
        if (!UtilsCommon.isWebUri(uri)) return uri;
        // Only the scheme is swapped, and host, path and query stay as they were.
        return uri.buildUpon().scheme(EasterEggDialogFragment.Companion.isHttpsEnabled(context) ? "https" : "http").build();
    }

    public static void showToast(Context context, int textId, ToastType type) {
        com.norvenia.stickers.utils.Utils.showToast(context, textId, type);
    }

    /** null for an empty string. */
    public static Uri parseUri(String s) {
        return UtilsCommon.isEmpty(s) ? null : Uri.parse(s);
    }

    public static String getResString(Resources res, int id) {
        return res.getString(id);
    }

    public static CharSequence getStyledText(Resources res, int id) {
        return res.getText(id);
    }

    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    // File kinds by extension.

    /** Lower-case extension of the uri's last path segment, or "" when it has none. */
    public static String getExtension(Uri uri) {
        // The query and fragment are dropped before the extension is read, so ".../a.JPG?x=1"
        // yields "JPG", which is lower-cased next.
        String ext = uri == null ? null : MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        // An empty result, from a null uri or a name without an extension, matches none of the
        // kind checks below.
        return ext == null ? "" : ext.toLowerCase(Locale.US);
    }

    public static boolean isGif(String ext) {
        return "gif".equalsIgnoreCase(ext);
    }

    public static boolean isImage(String ext) {
        // The check ignores case, and gif counts both here and in isGif, so "GIF" is an image and
        // also a gif.
        return ext != null && Arrays.asList("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic")
                .contains(ext.toLowerCase(Locale.US));
    }

    public static boolean isVideo(String ext) {
        return ext != null && Arrays.asList("mp4", "webm", "3gp", "mkv", "mov")
                .contains(ext.toLowerCase(Locale.US));
    }

    // Views.

    private static int accentColor(Context context) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, a reference is followed to the color itself, so data holds
        // the ARGB value rather than a resource id.
        context.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorAccent, value, true);
        return value.data;
    }

    public static void tintProgressBar(ProgressBar progressBar) {
        ColorStateList tint = ColorStateList.valueOf(accentColor(progressBar.getContext()));
        // Both tints are set, so the bar takes the accent whether it runs indeterminate or shows
        // progress.
        progressBar.setIndeterminateTintList(tint);
        progressBar.setProgressTintList(tint);
    }

    public static void setupSwipeRefreshColors(SwipeRefreshLayout layout) {
        layout.setColorSchemeColors(accentColor(layout.getContext()));
    }

    public static void tintMenuItem(MenuItem item, int color) {
        Drawable icon = item.getIcon();
        if (icon == null) return;
        // Drawables from resources share their state, so mutate comes first to keep the tint off
        // other users of the same icon.
        icon = DrawableCompat.wrap(icon.mutate());
        DrawableCompat.setTint(icon, color);
        item.setIcon(icon);
    }

    public static void tintImageView(ImageView view, int color) {
        ImageViewCompat.setImageTintList(view, ColorStateList.valueOf(color));
    }

    /** Keeps the view above the navigation bar: its bottom padding grows by the bottom inset. */
    public static void applyBottomInsets(Activity activity, View view) {
        // The original padding is read once, so each inset pass adds to it instead of stacking.
        // With 16 px padding and a 48 px inset, the result is 64 on every pass, never 112 on the
        // second.
        final int bottom = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(),
                    bottom + insets.getSystemWindowInsetBottom());
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        // This asks for a pass now, so the padding applies even when the view is already attached.
        ViewCompat.requestApplyInsets(view);
    }

    public static void setSharedElementName(View view, long id) {
        // The target screen must set the same string for the same id, or the shared-element
        // transition finds no match.
        ViewCompat.setTransitionName(view, String.valueOf(id));
    }

    public static void setViewTag(View view, Object tag) {
        view.setTag(tag);
    }

    public static boolean isRtl(Context context) {
        return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static Unregistrar registerKeyboardListener(Activity activity, KeyboardVisibilityEventListener listener) {
        return KeyboardVisibilityEvent.INSTANCE.registerEventListener(activity, listener);
    }

    public static void showDialogFragment(FragmentManager fm, DialogFragment dialog, String tag) {
        dialog.show(fm, tag);
    }

    /** Scene transitions, where the device is not a low-RAM one. */
    public static boolean useTransitions(Context context) {
        return !UtilsCommon.isLowEndDevice(context);
    }

    /** Options of a shared-element transition from the view, by its transition name; null when off. */
    public static Bundle getTransitionBundle(Context context, View view) {
        String name = ViewCompat.getTransitionName(view);
        // Options are built only for an Activity context whose view has a transition name and
        // whose device allows transitions. A null bundle means the activity starts without a scene
        // transition.
        if (!(context instanceof Activity) || name == null || !useTransitions(context)) return null;
        return ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, view, name).toBundle();
    }

    @SafeVarargs
    public static Bundle makeSceneTransitionBundle(Activity activity, Pair<View, String>... pairs) {
        // With no pairs or no transitions, null is returned, just as getTransitionBundle does.
        if (pairs == null || pairs.length == 0 || !useTransitions(activity)) return null;
        return ActivityOptionsCompat.makeSceneTransitionAnimation(activity, pairs).toBundle();
    }

    // Web views.

    public static void setupWebSettings(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }

    public static void evaluateJs(WebView webView, String js, ValueCallback<String> callback) {
        // evaluateJavascript must be called on the UI thread, and the callback receives the result
        // as a JSON value string.
        webView.evaluateJavascript(js, callback);
    }

    /** A web view is used only while it is attached to a window. */
    public static boolean canUseWebView(WebView webView) {
        // A null or detached web view reports false.
        return webView != null && webView.isAttachedToWindow();
    }

    // Intents and files.

    public static int getPendingIntentDefaultFlags() {
        // FLAG_IMMUTABLE exists from API 23, and Android 12 and later reject pending intents that
        // state no mutability, so below API 23 no flag is set.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? android.app.PendingIntent.FLAG_IMMUTABLE : 0;
    }

    public static int getPendingIntentUpdateCurrentFlags() {
        // On API 23 and later this gives IMMUTABLE plus UPDATE_CURRENT, and below that only
        // UPDATE_CURRENT.
        return getPendingIntentDefaultFlags() | android.app.PendingIntent.FLAG_UPDATE_CURRENT;
    }

    public static Uri getFileProviderUri(Context context, File file) {
        // The authority must match the provider declared in the manifest, and the file must lie
        // under a path the provider's config lists, or getUriForFile throws
        // IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /** Lets every app that can take the intent read the uri. */
    public static void grantUriPermissions(Context context, Intent intent, Uri uri) {
        // MATCH_DEFAULT_ONLY keeps the activities that accept the default category, the same set
        // an implicit start picks from. Each one is granted read access only.
        List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : apps) {
            context.grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    public static boolean isAppInstalled(String packageName, Context context) {
        try {
            // A missing package throws NameNotFoundException. On Android 11 and later, a package
            // that is not declared in the manifest's queries is reported as missing too.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void setPackageIfInstalled(Context context, Intent intent, String packageName) {
        // When the app is absent, the intent stays implicit, so any handler can still take it.
        if (isAppInstalled(packageName, context)) intent.setPackage(packageName);
    }

    /** The Cloud Messaging token of this install as last received; null before one came. */
    public static String getCloudMessagingToken(Context context) {
        return context.getSharedPreferences("cloud_messaging", Context.MODE_PRIVATE).getString("token", null);
    }

    public static void copyToClipboard(Context context, String label, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] getParcelableArray(Bundle bundle, String key, Class<T[]> cls) {
        Parcelable[] array = bundle == null ? null : bundle.getParcelableArray(key);
        // A Parcelable[] cannot be cast to a subtype array, so copyOf builds a new array of the
        // requested type. It throws ArrayStoreException if an element has another type.
        return array == null ? null : Arrays.copyOf(array, array.length, cls);
    }

    // Collections and numbers.

    /** A screen may start while its activity is alive. */
    public static boolean isLaunchAllowed(Activity activity) {
        return !UtilsCommon.isDead(activity);
    }

    public static boolean isValidIndex(List<?> list, int index) {
        // A null list or an index outside 0 to size minus 1 gives false; for size 3, only 0, 1 and
        // 2 pass.
        return list != null && index >= 0 && index < list.size();
    }

    public static boolean isInRange(int value, int min, int max) {
        // Both bounds are inclusive, so isInRange(5, 1, 5) is true.
        return value >= min && value <= max;
    }

    public static boolean contains(int[] array, int value) {
        if (array != null) for (int v : array) if (v == value) return true;
        return false;
    }

    public static boolean contains(Object[] array, Object value) {
        // Matching uses equals, so a null value matches a null element, while a null array gives
        // false.
        return array != null && Arrays.asList(array).contains(value);
    }

    public static boolean contains(Collection<?> c, Object value) {
        return c != null && c.contains(value);
    }

    /** 999 stays "999"; 1,500 gives "1.5K" and 2,000,000 "2M". */
    public static String formatCount(Context context, int count) {
        // Counts below 1000, including zero and negatives, are printed plainly.
        if (count < 1000) return String.valueOf(count);
        // Below a million the value is in thousands, otherwise in millions; for example, 1,999
        // becomes 1.999.
        double value = count < 1000000 ? count / 1000.0 : count / 1000000.0;
        // The value is floored to one decimal, not rounded, so 1,999 shows as 1.9K and 999,999 as
        // 999.9K, never 1000.0K.
        String s = String.format(Locale.US, "%.1f", Math.floor(value * 10) / 10);
        // A whole value drops its ".0", so 1,049 floors to "1.0" and is shown as 1K.
        if (s.endsWith(".0")) s = s.substring(0, s.length() - 2);
        return s + (count < 1000000 ? "K" : "M");
    }

    /** A missing or broken aspect ratio (0, negative, NaN) counts as square. */
    public static float fixAspect(float aspect) {
        // NaN fails aspect > 0 and infinity fails the second test, so both give 1. For example,
        // 0.75 is kept and -2 becomes 1.
        return aspect > 0 && !Float.isInfinite(aspect) ? aspect : 1f;
    }

    // Identity.

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** A random id made once and kept. */
    private static synchronized String storedId(Context context, String key) {
        // The method is synchronized on the Utils class, so two first calls cannot each create and
        // store a different id.
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply writes to disk later but updates the in-memory prefs at once, so the next call
            // in this process reads the same id.
            prefs.edit().putString(key, id).apply();
        }
        return id;
    }

    public static String getPlid(Context context) {
        return storedId(context, "plid");
    }

    public static String getAid(Context context) {
        return storedId(context, "aid");
    }

    /** The device's ANDROID_ID; its first 5 characters when short. */
    public static String getAndroidId(Context context, boolean isShort) {
        // ANDROID_ID can come back null, and that is turned into an empty string.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null) id = "";
        // A 16-character id gives its first 5 characters, while an id of 5 or fewer characters is
        // returned whole.
        return isShort && id.length() > 5 ? id.substring(0, 5) : id;
    }

    /** True the first time for a key, false from then on. */
    public static boolean shouldShowOnce(Context context, String key) {
        SharedPreferences prefs = prefs(context);
        // The flag is stored on the first call, so every later call returns false until the app's
        // data is cleared.
        if (prefs.getBoolean(key, false)) return false;
        prefs.edit().putBoolean(key, true).apply();
        return true;
    }

    /** Where a chosen photo came from, for analytics: the scheme and authority, never the path. */
    public static String getAnalyticsUri(Context context, Uri uri) {
        if (uri == null) return null;
        return uri.getScheme() + "://" + (uri.getAuthority() == null ? "" : uri.getAuthority());
    }

    /** The community part (docs, likes, comments) is on when the config allows comments. */
    public static boolean isSocialEnabled(Context context) {
        return com.norvenia.photolab.models.config.Settings.isAllowComments(context);
    }

    /** Shows the effect's badges (animated, sound) in the container; returns whether it shows any. */
    public static boolean setupBadges(View container, com.norvenia.photolab.models.TemplateModel template, boolean large) {
        if (!(container instanceof android.view.ViewGroup) || template == null) return false;
        android.view.ViewGroup group = (android.view.ViewGroup) container;
        // Old badges are removed first, so a reused container never keeps the icons of a previous
        // effect.
        group.removeAllViews();
        // Icons are 24 dp when large and 16 dp otherwise.
        int size = UtilsCommon.dpToPx(large ? 24 : 16);
        // Each pair holds a flag bit and its icon, and the icons are added in this order, animated
        // before sound.
        for (int[] badge : new int[][]{{com.norvenia.photolab.models.TemplateModel.FLAG_ANIMATED, com.informe.halloween.R.drawable.ic_animated},
                {com.norvenia.photolab.models.TemplateModel.FLAG_SOUND, com.informe.halloween.R.drawable.ic_music}}) {
            // The test is on single bits, so a template with both flags gets both icons.
            if ((template.flags & badge[0]) == 0) continue;
            android.widget.ImageView icon = new android.widget.ImageView(container.getContext());
            icon.setImageResource(badge[1]);
            group.addView(icon, new android.view.ViewGroup.LayoutParams(size, size));
        }
        // A template with neither flag leaves the container empty and returns false.
        return group.getChildCount() > 0;
    }
}
