package com.norvenia.stickers.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.io.Closeable;
import java.util.Collection;

/** Provisional (step 3 owns it): only the members the UI bases use. */
public final class UtilsCommon {

    public static final String TAG = getTag("UtilsCommon");

    private UtilsCommon() {
    }

    /** A log tag (also used as a prefs file name): the app prefix plus the name, at most 23 chars. */
    public static String getTag(String name) {
        String tag = "PL_" + name;
        return tag.length() > 23 ? tag.substring(0, 23) : tag;
    }

    public static String getScreenName(Class<?> cls) {
        return cls.getSimpleName();
    }

    // Liveness: a null, finishing or destroyed owner is dead.

    public static boolean isDead(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public static boolean isDead(Fragment fragment) {
        return fragment == null || !fragment.isAdded() || fragment.isRemoving() || fragment.isDetached()
                || isDead(fragment.getActivity());
    }

    /** A context that is (or wraps) an activity is dead with it; any other non-null context lives. */
    public static boolean isDead(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) break;
            context = base;
        }
        return context == null || (context instanceof Activity && isDead((Activity) context));
    }

    /** Restored bundles must read the app's Parcelables with the app's class loader. */
    public static void prepareBundles(Context context, Bundle... bundles) {
        ClassLoader loader = context == null ? UtilsCommon.class.getClassLoader() : context.getClassLoader();
        for (Bundle b : bundles) {
            if (b != null) b.setClassLoader(loader);
        }
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static void closeSilently(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Throwable ignored) {
        }
    }
}
