/*
 * Gathers stateless static helpers used across the app: null-tolerant emptiness and equality
 * checks, liveness tests for activities, fragments and contexts, small string, rect and Parcel
 * codecs, stream and connection cleanup, and device, memory and display queries. The only shared
 * state is the log tag and device name, computed once when the class loads. Every other method
 * works on its arguments alone or on system services it looks up from the given context. Several
 * helpers build on each other: isExcludedUrl on isEmpty(Uri), parseRect on split, copyToFile on
 * closeSilently, and the memory queries on a single ActivityManager lookup.
 */
package com.norvenia.stickers.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.ObjectKey;
import com.norvenia.photolab.models.SubscriptionState;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Static helpers shared by the app and the sticker module. */
public class UtilsCommon {
    /**
     * Computed through getTag when the class loads, giving "PL_UtilsCommon", which at 14 chars is
     * kept whole.
     */
    public static final String TAG = getTag("UtilsCommon");

    /**
     * Both Build fields are constants, so this string is fixed for the life of the process.
     */
    public static final String deviceName = Build.MANUFACTURER + " " + Build.MODEL;

    /** A log tag (also used as a prefs file name): the app prefix plus the name, at most 23 chars. */
    public static String getTag(String name) {
        String tag = "PL_" + name;
        // Names longer than 20 chars are cut: "PL_" plus a 25-char name makes 28 chars, of which
        // only the first 23 are kept, so two long names that share their first 20 chars give the
        // same tag.
        return tag.length() > 23 ? tag.substring(0, 23) : tag;
    }

    public static String getScreenName(Class<?> cls) {
        // Only the simple name is used, without the package, so same-named classes in different
        // packages give the same screen name.
        return cls.getSimpleName();
    }

    // Liveness: a null, finishing or destroyed owner is dead.

    public static boolean isDead(Activity activity) {
        // Null is tested first, so the two lifecycle calls never run on a null activity.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public static boolean isDead(Fragment fragment) {
        // Any single condition makes the fragment dead, so one not yet added counts as dead; the
        // host activity is checked through the Activity overload.
        return fragment == null || !fragment.isAdded() || fragment.isRemoving() || fragment.isDetached()
                || isDead(fragment.getActivity());
    }

    /** A context that is (or wraps) an activity is dead with it; any other non-null context lives. */
    public static boolean isDead(Context context) {
        // Unwraps layers until it reaches an Activity or a context that is no wrapper, so a theme
        // wrapper around an activity follows that activity's liveness.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            Context base = ((ContextWrapper) context).getBaseContext();
            // A wrapper that returns itself as its base stops the loop, which would otherwise
            // never end.
            if (base == context) break;
            context = base;
        }
        // A null reached while unwrapping, from a wrapper with no base, counts as dead, just like
        // a null argument.
        return context == null || (context instanceof Activity && isDead((Activity) context));
    }

    // Emptiness.

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static boolean isEmpty(Object[] a) {
        return a == null || a.length == 0;
    }

    public static boolean isEmpty(int[] a) {
        return a == null || a.length == 0;
    }

    public static boolean isEmpty(Bundle b) {
        return b == null || b.isEmpty();
    }

    /** A session's photos are on the processing server (extras: the session's extras). */
    public static void onImagesUploaded(Context context, Bundle extras, Object listener) {
        Log.d(TAG, "images uploaded, extras: " + extras);
    }

    public static boolean isEmpty(Uri uri) {
        // Null, Uri.EMPTY and any URI whose string form is empty are all treated alike.
        return uri == null || Uri.EMPTY.equals(uri) || uri.toString().isEmpty();
    }

    /** A URL the WebView loads itself, outside the app's handling: none, or an about: page. */
    public static boolean isExcludedUrl(Uri uri) {
        // The scheme comparison is case-sensitive, so only a lowercase "about" scheme matches
        // here.
        return isEmpty(uri) || "about".equals(uri.getScheme());
    }

    public static boolean isEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** Same keys and equal values, leaving out the ignored keys. */
    public static boolean bundlesEqual(Bundle b1, Bundle b2, String... ignore) {
        // The same instance, including two nulls, is equal at once, and exactly one null is
        // unequal.
        if (b1 == b2) return true;
        if (b1 == null || b2 == null) return false;
        // Copies: a Bundle's keySet() is a live view, and removing from it would drop its entries.
        Set<String> keys = new HashSet<>(b1.keySet());
        // With no ignored keys the varargs array is empty, and nothing is removed.
        keys.removeAll(Arrays.asList(ignore));
        Set<String> keys2 = new HashSet<>(b2.keySet());
        keys2.removeAll(Arrays.asList(ignore));
        // The key sets must match after the ignored keys are removed; for example, {a,b} and {a,c}
        // with "b" ignored leave {a} and {a,c}, which differ.
        if (!keys.equals(keys2)) return false;
        for (String key : keys) {
            Object v1 = b1.get(key), v2 = b2.get(key);
            if (v1 instanceof Bundle && v2 instanceof Bundle) {
                // Nested bundles are compared key by key through recursion, and the ignored keys
                // apply only at the top level.
                if (!bundlesEqual((Bundle) v1, (Bundle) v2)) return false;
            } else if (!Objects.equals(v1, v2)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isWebUri(Uri uri) {
        // A null URI gives a null scheme, which matches neither string, and the match ignores
        // case, so "HTTPS" counts too.
        String scheme = uri == null ? null : uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    // Parsing.

    public static int parseInt(String s, int def) {
        try {
            // Surrounding blanks are trimmed, so " 42 " gives 42. Any failure, such as a null
            // string, non-digits or overflow, returns def.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static boolean contains(String s, char c) {
        return s != null && s.indexOf(c) >= 0;
    }

    public static String[] split(String s, char c) {
        // Pattern.quote makes the char literal, because TextUtils.split takes a regex; without it,
        // '.' would match every char.
        return s == null ? null : TextUtils.split(s, java.util.regex.Pattern.quote(String.valueOf(c)));
    }

    /** "left,top,right,bottom" of a (normalized) crop rect, the form parseRect reads. */
    public static String rectToString(RectF rect) {
        // Uses Float's string forms, so a rect of 0, 0, 1 and 0.5 becomes "0.0,0.0,1.0,0.5", which
        // parseRect reads back.
        return rect == null ? null : rect.left + "," + rect.top + "," + rect.right + "," + rect.bottom;
    }

    public static RectF parseRect(String s) {
        String[] parts = split(s, ',');
        // A null string, or anything other than exactly four parts such as "1,2,3", gives null.
        if (parts == null || parts.length != 4) return null;
        try {
            // One non-numeric part makes the whole result null rather than a partial rect.
            return new RectF(Float.parseFloat(parts[0].trim()), Float.parseFloat(parts[1].trim()),
                    Float.parseFloat(parts[2].trim()), Float.parseFloat(parts[3].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String normalizeText(String text) {
        // CRLF is replaced before a lone CR, so "a\r\nb" gets one newline rather than two.
        return text == null ? "" : text.replace("\r\n", "\n").replace('\r', '\n');
    }

    /** Reads what Parcel.writeBoolean (API 29+) or writeInt(0/1) wrote: an int. */
    public static boolean readBoolean(Parcel parcel) {
        // Any non-zero int reads as true.
        return parcel.readInt() != 0;
    }

    public static void writeNullableInt(Parcel dest, Integer value) {
        // A 0/1 flag comes before the value, so a null takes one int and a value takes two;
        // readNullableInt must read at the same position.
        dest.writeInt(value == null ? 0 : 1);
        if (value != null) dest.writeInt(value);
    }

    public static Integer readNullableInt(Parcel parcel) {
        // The value is read only when the flag is non-zero.
        return parcel.readInt() == 0 ? null : parcel.readInt();
    }

    // Streams.

    public static void closeSilently(Closeable c) {
        if (c == null) return;
        try {
            // Every Throwable is swallowed, errors included, so cleanup in a finally block never
            // hides the original exception.
            c.close();
        } catch (Throwable ignored) {
        }
    }

    public static void disconnectQuietly(HttpURLConnection connection) {
        if (connection == null) return;
        try {
            connection.disconnect();
        } catch (Throwable ignored) {
        }
    }

    public static void copyToFile(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            // Copies in 8 KB chunks until read returns -1.
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        } finally {
            // The caller's input stream is closed here as well, even when the copy throws, so the
            // caller must not use it afterwards.
            closeSilently(out);
            closeSilently(in);
        }
    }

    // Device.

    /** Ads are left out while the user owns a subscription (as the billing client reports it). */
    public static boolean shouldPreventAds(Context context) {
        // Any non-null sku counts; its value is not checked.
        return SubscriptionState.getSku(context) != null;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both read as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isAtLeastQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean supportsCheckMarkTint() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static ActivityManager activityManager(Context context) {
        return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    private static ActivityManager.MemoryInfo memoryInfo(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // Each call fills a fresh MemoryInfo, so every query reflects the current state.
        activityManager(context).getMemoryInfo(info);
        return info;
    }

    public static long getTotalRAM(Context context) {
        return memoryInfo(context).totalMem;
    }

    public static boolean isLowMemory(Context context) {
        return memoryInfo(context).lowMemory;
    }

    public static boolean isLowEndDevice(Context context) {
        return activityManager(context).isLowRamDevice();
    }

    /** A device the app treats as too weak for its heavier features: the system's low-RAM devices. */
    public static boolean isBlacklisted(Context context) {
        return isLowEndDevice(context);
    }

    public static int getMemoryClass(Context context) {
        return activityManager(context).getMemoryClass();
    }

    /** Background use restricted by the user (API 28+). */
    public static boolean isRestricted(Context context) {
        // The API check short-circuits, so isBackgroundRestricted is called only on API 28 and up.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && activityManager(context).isBackgroundRestricted();
    }

    public static boolean isPortrait(Context context) {
        // Any orientation other than landscape, undefined included, counts as portrait.
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public static Point getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    public static int dpToPx(int dp) {
        // Uses the system density rather than a context's; for example, 3 dp at density 2.75 is
        // 8.25, which rounds to 8 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static Uri getImagesUri() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    /** Glide signature that changes with each app update, so cached previews are refreshed then. */
    public static Key getGlideSignature(Context context) {
        // Stays 0 when the package lookup fails, so the signature is then the same on every such
        // call.
        long version = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.lastUpdateTime;
        } catch (Exception ignored) {
        }
        return new ObjectKey(version);
    }

    // Views, bundles, intents.

    public static void resetView(View view) {
        // Running animations are cancelled first, so they cannot overwrite the alpha and
        // translations reset below.
        view.animate().cancel();
        view.clearAnimation();
        view.setAlpha(1f);
        view.setTranslationX(0f);
        view.setTranslationY(0f);
    }

    public static void invalidateLayout(View view) {
        if (view == null) return;
        // requestLayout schedules a new measure and layout, and invalidate schedules a redraw.
        view.requestLayout();
        view.invalidate();
    }

    /** Restored bundles must read the app's Parcelables with the app's class loader. */
    public static void prepareBundles(Context context, Bundle... bundles) {
        // Without a context, this class's own loader is used.
        ClassLoader loader = context == null ? UtilsCommon.class.getClassLoader() : context.getClassLoader();
        for (Bundle b : bundles) {
            // Null entries among the varargs are skipped.
            if (b != null) b.setClassLoader(loader);
        }
    }

    public static void logIntent(Context context, Intent intent) {
        if (intent == null) {
            Log.d(TAG, "intent: null");
            return;
        }
        StringBuilder sb = new StringBuilder("intent: ").append(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Each extra is appended as key=value, in keySet order.
            for (String key : extras.keySet()) sb.append(' ').append(key).append('=').append(extras.get(key));
        }
        Log.d(TAG, sb.toString());
    }
}
