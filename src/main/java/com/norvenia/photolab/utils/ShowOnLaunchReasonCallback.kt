/*
 * Decides off the main thread whether the on-launch banner should be shown and hands that decision
 * to a callback once the activity is resumed. canOnLaunchStartAsync reads and clears a cold-start
 * marker, then checks the banner's active state, the settings-derived reason and whether banner
 * content is available as an asset or a cached file. Any exception maps to NO. The result returns
 * on the activity's lifecycle scope and is delivered at once if resumed, otherwise deferred until
 * resumption.
 */
package com.norvenia.photolab.utils

import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStateAtLeast
import com.norvenia.photolab.activities.BaseActivity
import com.norvenia.photolab.activities.MainActivity
import com.norvenia.photolab.models.Banner
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.models.config.ShowOnLaunchReason
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Receives the decision at most once per canOnLaunchStartAsync call, and only while the activity
 * is at least RESUMED.
 */
interface ShowOnLaunchReasonCallback {
    fun onResult(reason: ShowOnLaunchReason)

    companion object {
        val TAG = KtUtils.getTag2(ShowOnLaunchReasonCallback::class)

        fun canOnLaunchStartAsync(
            activity: BaseActivity,
            checkColdStart: Boolean, callback: ShowOnLaunchReasonCallback
        ) {
            val lifecycle = activity.lifecycle
            activity.lifecycleScope.launch {
                val result = withContext(Dispatchers.IO) {
                    var coldStart = false
                    if (checkColdStart) {
                        // The cold start marker is consumed once: it matches only the activity it was set for
                        coldStart =
                            MainActivity.coldStartActivityHash == System.identityHashCode(activity)
                        // Cleared even when it did not match, so any later call with
                        // checkColdStart set sees false.
                        MainActivity.coldStartActivityHash = -1
                    }
                    Log.d(TAG, "canOnLaunchStart coldStart=$coldStart")

                    try {
                        if (!Banner.isActiveToShow(activity, "on_launch")) {
                            return@withContext ShowOnLaunchReason.NO
                        }
                        // A NO from settings ends the check; any other reason is returned only if
                        // banner content exists below.
                        val reason =
                            Settings.isOnLaunchWebProBanner(
                                activity, coldStart
                            )
                        if (reason == ShowOnLaunchReason.NO) {
                            return@withContext ShowOnLaunchReason.NO
                        }
                        // A banner bundled in assets needs no download; otherwise the cached file
                        // from getBannerInfo must already exist on disk.
                        if (!TextUtils.isEmpty(
                                Banner.getAssetsFileName(
                                    activity,
                                    "on_launch"
                                )
                            )
                        ) {
                            return@withContext reason
                        } else {
                            val infoFile =
                                Banner(
                                    "on_launch",
                                    activity
                                ).getBannerInfo(activity)
                            if (infoFile?.cacheFile?.exists() == true) {
                                return@withContext reason
                            }
                        }
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        AnalyticsUtils.logException(e, activity)
                    }
                    return@withContext ShowOnLaunchReason.NO
                }

                // If the activity is destroyed before reaching RESUMED, the lifecycle scope is
                // cancelled and the callback never runs.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    Log.d(TAG, "callback.onResult resumed $result")
                    callback.onResult(result)
                } else {
                    lifecycle.whenStateAtLeast(Lifecycle.State.RESUMED) {
                        Log.d(TAG, "callback.onResult whenResumed $result")
                        callback.onResult(result)
                    }
                }
            }
        }
    }
}
