/*
 * Asks for runtime permissions through an activity-result launcher that is registered on the owner
 * when the helper is built, and keeps a prefs file of the permissions it has ever asked for.
 * requestPermissions answers at once from the current grants when none is missing. When a missing
 * one was asked for before and force is false, it declines without asking. Otherwise it marks
 * every requested permission as asked, keeps the callback in resultCallback and launches the
 * system prompt, whose result goes to PermissionResultCallback built for this helper. The static
 * methods read the current grants or a result map.
 */
package com.norvenia.photolab.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.HashMap;
import java.util.Map;

import unnamed.PermissionResultCallback;

/** Runtime permissions through the owner's activity-result launcher. */
public class PermissionHelper {
    public static final String TAG = UtilsCommon.getTag("PermissionHelper");

    /** Prefs file that records which permissions were asked for. */
    public static final String RATE_US_PREFS = "rate_us";

    /**
     * API 33 and later read photos through READ_MEDIA_IMAGES, and older versions use
     * READ_EXTERNAL_STORAGE, so grant checks and result lookups must use this constant rather than
     * either name.
     */
    public static final String STORAGE_PERMISSION = Build.VERSION.SDK_INT >= 33
            ? "android.permission.READ_MEDIA_IMAGES" : Manifest.permission.READ_EXTERNAL_STORAGE;

    public final ActivityOrFragment owner;
    private final ActivityResultLauncher<String[]> launcher;

    /** The callback of the request in flight; PermissionResultCallback delivers to it once. */
    public ActivityResultCallback<Map<String, Boolean>> resultCallback;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public PermissionHelper(ActivityOrFragment owner) {
        this.owner = owner;
        // AndroidX requires launchers to be registered before the owner reaches STARTED, so the
        // helper has to be built early, for example as a field or in onCreate.
        this.launcher = owner.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                (ActivityResultCallback) new PermissionResultCallback(this));
    }

    /**
     * Answers at once when all are granted. Otherwise asks, unless they were asked for before and
     * `force` is false. Returns whether the callback will get an answer.
     */
    public boolean requestPermissions(String[] permissions, boolean force, ActivityResultCallback<Map<String, Boolean>> callback) {
        Context context = owner.requireContext();
        Map<String, Boolean> granted = new HashMap<>();
        boolean all = true, askedBefore = false;
        SharedPreferences prefs = context.getSharedPreferences(RATE_US_PREFS, Context.MODE_PRIVATE);
        for (String p : permissions) {
            boolean g = isGranted(context, p);
            granted.put(p, g);
            all &= g;
            // Only missing permissions count here. With camera granted and storage missing but
            // recorded, askedBefore becomes true, while a recorded permission that is granted adds
            // nothing.
            askedBefore |= !g && prefs.getBoolean(p, false);
        }
        // An empty array counts as all granted and gets an empty map, which allGranted then
        // reports as false.
        if (all) {
            callback.onActivityResult(granted);
            return true;
        }
        // On this path the callback is never called, and the false result tells the caller so.
        if (askedBefore && !force) return false;
        SharedPreferences.Editor editor = prefs.edit();
        // Every requested permission is recorded before the prompt opens, so a dismissed prompt
        // still counts as asked next time.
        for (String p : permissions) editor.putBoolean(p, true);
        editor.apply();
        // A second request made before the first one is answered replaces this callback.
        resultCallback = callback;
        launcher.launch(permissions);
        return true;
    }

    public boolean requestPermission(String permission, String rationale, boolean force, ActivityResultCallback<Map<String, Boolean>> callback) {
        return requestPermissions(new String[]{permission}, force, callback);
    }

    private static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCameraPermissions(Context context) {
        return isGranted(context, Manifest.permission.CAMERA);
    }

    public static boolean hasStoragePermissions(Context context) {
        return isGranted(context, STORAGE_PERMISSION);
    }

    public static boolean isStoragePermissionGranted(Map<String, Boolean> result) {
        return Boolean.TRUE.equals(result.get(STORAGE_PERMISSION));
    }

    public static boolean isCameraPermissionGranted(Map<String, Boolean> result) {
        return Boolean.TRUE.equals(result.get(Manifest.permission.CAMERA));
    }

    public static boolean allGranted(Map<String, Boolean> result) {
        // A null or empty map counts as not granted, and a single false value fails the whole map.
        return result != null && !result.isEmpty() && !result.containsValue(false);
    }
}
