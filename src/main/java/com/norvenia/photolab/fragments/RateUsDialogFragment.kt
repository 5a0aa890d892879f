/*
 * Asks the user to rate the app and keeps its timing state in the activity's private preferences.
 * show opens the dialog only when the current version code is not the stored rated one, the last
 * rating is at least two weeks old and the last showing at least a week old. Each button logs
 * please_rate; the rate button opens the store listing from BuildConfig.MARKET and records the
 * version through saveRateVersion, and cancelling finishes the host activity.
 * detectGoogleReviewDialog samples the activity lifecycle for about four seconds, logs the
 * resulting state and passes it to the callback.
 */
package com.norvenia.photolab.fragments

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.norvenia.photolab.utils.ErrorHandler
import com.informe.halloween.R
import com.norvenia.photolab.BuildConfig
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.stickers.utils.UtilsCommon
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import unnamed.StringHelper

class RateUsDialogFragment : BaseDialogFragment(), DialogInterface.OnClickListener {

    /**
     * Only cancelling, such as back or an outside tap, finishes the activity; the skip button
     * dismisses without calling onCancel.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)

        activity?.finish()
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        if (UtilsCommon.isDead(this)) return

        val activity = requireActivity()
        // Any button other than positive is logged as "skip".
        val buttonName = if (which == DialogInterface.BUTTON_POSITIVE) { // RATE_US_BUTTON
            "accept"
        } else { // SKIP_BUTTON
            "skip"
        }

        AnalyticsWrapper.getAnalyticManager(activity)
            .sendEvent("please_rate", StringHelper.buildEventParams("buttonName", buttonName, "dialogNativeOrCustom", "custom").build(), false)

        when (which) {
            DialogInterface.BUTTON_NEGATIVE -> {  // SKIP_BUTTON
                dismissAllowingStateLoss()
            }
            DialogInterface.BUTTON_POSITIVE -> {  // RATE_US_BUTTON
                try {
                    // The version is saved only when startActivity succeeds; if no activity
                    // handles the intent, the error is handled, nothing is recorded and the dialog
                    // still closes.
                    activity.startActivity(BuildConfig.MARKET.getMarketIntent(activity, activity.packageName, "result", "rate_us_dialog"))
                    saveRateVersion(activity)
                } catch (e: ActivityNotFoundException) {
                    ErrorHandler.handle(activity, TAG, e)
                }

                dismissAllowingStateLoss()
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder =
            MaterialAlertDialogBuilder(requireContext(), R.style.Theme_Photo_Styled_Dialog)
                .setOnKeyListener(BaseDialogFragment.OnAnalyticsBackKeyListener(this))
                .setTitle(R.string.rate_us_title)
                .setMessage(Utils.getStyledText(resources, R.string.rate_us_text))
                .setPositiveButton(R.string.rate_button, this)
                .setNegativeButton(R.string.skip_button, this)

        return builder.create()
    }

    /**
     * Ordinals of these states serve as the sample values in detectGoogleReviewDialog.
     */
    enum class GoogleReviewState {
        RequestFail,
        LaunchFail,
        LaunchOk,
        Show
    }

    fun interface GoogleReviewStateCallback {
        fun onGoogleReviewDetectFinished(state: GoogleReviewState)
    }

    companion object {

        @JvmField
        val TAG = KtUtils.getTag(RateUsDialogFragment::class)

        /**
         * 12 samples taken 333 ms apart make 3996 ms of sampling.
         */
        private const val COUNTER_DURATION = 333L
        private const val GOOGLE_REVIEW_DAYS = 3
        private val MILLIS_IN_WEEK = TimeUnit.DAYS.toMillis(7)
        private val MILLIS_IN_TWO_WEEKS = TimeUnit.DAYS.toMillis(14)
        private val MILLIS_IN_GOOGLE_REVIEW_TIMEOUT = TimeUnit.DAYS.toMillis(GOOGLE_REVIEW_DAYS.toLong())

        /**
         * Shows the dialog over the activity while this version is unrated, not within two weeks
         * of a rating and at most once a week; true when shown.
         */
        fun show(activity: FragmentActivity): Boolean {
            // If the lookup fails, version 0 is compared against the stored value.
            val version = try { activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode } catch (th: Throwable) { 0 }
            val preferences = activity.getPreferences(Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            // Missing keys read as 0, so the elapsed times become huge and pass. Example: nothing
            // rated and last shown 8 days ago gives 8 days, which is not under 7, so the dialog
            // shows.
            if ((preferences.contains(TAG) && preferences.getInt(TAG, 0) == version)
                || now - preferences.getLong("last_rate_time", 0) < MILLIS_IN_TWO_WEEKS
                || now - preferences.getLong("last_show_time", 0) < MILLIS_IN_WEEK
            ) return false
            // Stored before showing, so the week's wait starts even if the user just cancels.
            preferences.edit().putLong("last_show_time", now).apply()
            RateUsDialogFragment().show(activity.supportFragmentManager, TAG)
            return true
        }

        /**
         * Follows the same path as the rate button, without a dialog or the please_rate event.
         */
        fun openMarketAndRecord(activity: Activity) {
            try {
                activity.startActivity(BuildConfig.MARKET.getMarketIntent(activity, activity.packageName, "result", "rate_us_dialog"))
                saveRateVersion(activity)
            } catch (e: ActivityNotFoundException) {
                ErrorHandler.handle(activity, TAG, e)
            }
        }

        /**
         * Falls back to version 0 if the package lookup fails and logs the error.
         */
        fun saveRateVersion(activity: Activity) {
            var version = 0
            try {
                version = activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode
            } catch (th: Throwable) {
                Log.e(TAG, "show", th)
            }

            val preferences = activity.getPreferences(Context.MODE_PRIVATE)
            // Writes only for a new version, so rating the same version again keeps the first
            // last_rate_time.
            if (!preferences.contains(TAG) || preferences.getInt(TAG, 0) != version) {
                preferences.edit()
                    .putInt(TAG, version)
                    .putLong("last_rate_time", System.currentTimeMillis())
                    .apply()
            }
        }

        /**
         * Suspends for the whole sampling period; the callback, if given, runs after logging.
         */
        suspend fun detectGoogleReviewDialog(activity: FragmentActivity, callback: GoogleReviewStateCallback?) {
            // Samples the activity state 12 times; the review dialog is considered shown while the activity is not resumed
            val responseList = IntArray(12) {
                delay(COUNTER_DURATION)
                // A dead activity is counted as LaunchOk, like a resumed one.
                if (UtilsCommon.isDead(activity) || activity.lifecycle.currentState == Lifecycle.State.RESUMED) {
                    GoogleReviewState.LaunchOk.ordinal
                } else {
                    GoogleReviewState.Show.ordinal
                }
            }
            Log.i(TAG, "GoogleReview ${responseList.contentToString()}")

            // One LaunchOk sample is enough for LaunchOk; Show needs all 12 samples non-resumed.
            // Example: 11 paused samples followed by one resumed sample give LaunchOk.
            val state = if (Utils.contains(responseList, GoogleReviewState.LaunchOk.ordinal)) GoogleReviewState.LaunchOk else GoogleReviewState.Show
            Log.i(TAG, "GoogleReview ${if (state == GoogleReviewState.Show) "is shown" else "not shown"}")

            AnalyticsEvent.logGoogleReviewState(activity, state)
            callback?.onGoogleReviewDetectFinished(state)
        }
    }
}
