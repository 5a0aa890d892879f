/*
 * Starts background preloading of named preference stores, picking the list from the type of the
 * given context. PhotoLab is tested first, then MainActivity, then CropNRotateActivity, and any
 * other context starts nothing. The chosen list goes to a PrefsPreloadTask run through
 * KtUtils.runAsync with the application context rather than the activity itself.
 */
package com.norvenia.photolab.utils;

import android.content.Context;

import com.norvenia.photolab.PhotoLab;
import com.norvenia.photolab.activities.CropNRotateActivity;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.db.DbImpl;
import com.norvenia.photolab.fragments.EasterEggDialogFragment;
import com.norvenia.photolab.fragments.RateUsDialogFragment;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Arrays;

import unnamed.PrefsPreloadTask;

public class PrefsPreloader {
    public static final String TAG = UtilsCommon.getTag(PrefsPreloader.class.getSimpleName());

    /**
     * Names loaded for the application context, placed ahead of PHOTOLAB_PREFS in preload.
     */
    public static final String[] BASE_PREFS = new String[]{
            AnalyticsWrapper.prefsName,
            EasterEggDialogFragment.prefsName,
            "remote_config",
            "VMAnalyticProv",
            AnalyticsDeviceInfo.prefsName,
            "current_profile",
            "firstrun",
            DbImpl.prefsName,
    };

    public static final String[] PHOTOLAB_PREFS = new String[]{
            "5e10e69cbfa5dc01ab44405b53776d53",
            Settings.TAG,
            "composition_client",
            "access_token",
            "app_first_run_show_drawer",
            "com.facebook.ads.FEATURE_CONFIG"
    };

    /**
     * Used only when preload is called with MainActivity.
     */
    public static final String[] MAIN_PREFS = new String[]{
            PermissionHelper.RATE_US_PREFS,
            "com.steelkiwi.instagramhelper.SharedPrefUtils"
    };

    /**
     * Used only when preload is called with CropNRotateActivity.
     */
    public static final String[] CROP_PREFS = new String[]{
            RateUsDialogFragment.TAG,
    };

    public static void preload(Context context) {
        if (context instanceof PhotoLab) {
            // Joins the two lists with the base names first. With 8 base and 6 app names the task
            // gets 14 names: indexes 0-7 from BASE_PREFS and 8-13 from PHOTOLAB_PREFS.
            String[] prefsToLoad = Arrays.copyOf(BASE_PREFS, BASE_PREFS.length + PHOTOLAB_PREFS.length);
            System.arraycopy(PHOTOLAB_PREFS, 0, prefsToLoad, BASE_PREFS.length, PHOTOLAB_PREFS.length);
            KtUtils.runAsync(new PrefsPreloadTask(prefsToLoad,
                    context.getApplicationContext()));
        } else if (context instanceof MainActivity) {
            KtUtils.runAsync(new PrefsPreloadTask(MAIN_PREFS,
                    context.getApplicationContext()));
        } else if (context instanceof CropNRotateActivity) {
            KtUtils.runAsync(new PrefsPreloadTask(CROP_PREFS,
                    context.getApplicationContext()));
        }
    }

}
