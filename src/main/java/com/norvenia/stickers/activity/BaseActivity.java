/*
 * Prepares every screen of the sticker app before and after the platform's own creation step. It
 * points the launch intent's extras and any saved state at the app's class loader before
 * super.onCreate restores them. The first activity created in a process records the real screen
 * size into the shared static DisplayDimension fields. onStart and onStop report the activity to
 * the analytics tracker, and the options-menu callbacks are overridden to return false.
 */
package com.norvenia.stickers.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.norvenia.stickers.utils.Utils;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.UtilsCommon;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The app's class loader is set on the extras and saved bundle so that Parcelable values
        // of app classes inside them can be unmarshalled.
        Intent intent = getIntent();
        ClassLoader classLoader = getClassLoader();
        if (intent != null) {
            intent.setExtrasClassLoader(classLoader);
        }
        if (savedInstanceState != null) {
            savedInstanceState.setClassLoader(classLoader);
        }

        // Runs after the class loaders are set because the platform reads the saved bundle here,
        // for example when it restores fragments.
        super.onCreate(savedInstanceState);

        // Cache the real screen size once
        if (!DisplayDimension.initialized || DisplayDimension.longSide <= 0 || DisplayDimension.shortSide <= 0) {
            // getRealMetrics gives the full display size, including areas used by system bars.
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            DisplayDimension.update(metrics, width, height);
            // With a 1080x2340 portrait display, longSide is 2340 and shortSide is 1080. The same
            // values hold in landscape.
            DisplayDimension.longSide = Math.max(width, height);
            DisplayDimension.shortSide = Math.min(width, height);
            DisplayDimension.initialized = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The start is reported after super.onStart and the stop before super.onStop, so both
        // events fall inside the visible period.
        Utils.getAnalyticsTracker(this).activityStart(this);
    }

    @Override
    public void onStop() {
        Utils.getAnalyticsTracker(this).activityStop(this);
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    @Deprecated
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu hidden. Subclasses use toolbar menus instead.
        return false;
    }

    @Override
    @Deprecated
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    @Deprecated
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

}
