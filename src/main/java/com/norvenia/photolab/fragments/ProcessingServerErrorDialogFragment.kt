/*
 * Shows one dialog fragment, kept under TAG, for server-side failures and reports the outcome to a
 * caller-supplied ErrorFinalizer. showServerErrorDialog checks the error with isServerError. If a
 * fragment is already attached it only swaps that fragment's finalizer; otherwise it logs
 * popup_shown and adds a new fragment with the error serialized into its arguments. onCreateDialog
 * reads the error back, and onDismiss logs a "back" tap unless a button was already logged, then
 * passes the stored error to the finalizer. retry clears the finalizer before dismissing, so the
 * finalizer gets null instead of the error.
 */
package com.norvenia.photolab.fragments

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import androidx.fragment.app.FragmentActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.informe.halloween.R
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photo.opeapi.exceptions.InProgressTimeoutException
import com.norvenia.photo.opeapi.exceptions.OpeApiException
import com.norvenia.photolab.exceptions.HttpException
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import unnamed.ServerErrorDialogClickListener
import unnamed.ServerErrorDialogShowListener

class ProcessingServerErrorDialogFragment : BaseDialogFragment(), DialogInterface.OnDismissListener {

    /**
     * Filled only from the "error" argument in onCreateDialog; onDismiss hands it to the
     * finalizer.
     */
    private var error: Throwable? = null
    /**
     * Set directly on the instance, not stored in the arguments bundle, so a recreated fragment
     * has none until setErrorFinalizer or showServerErrorDialog assigns one.
     */
    private var errorFinalizer: ErrorFinalizer? = null
    /**
     * Lets onDismiss tell a logged button tap from a plain dismissal, so the dismissal is not
     * logged a second time as "back".
     */
    private var buttonTapped = false

    /**
     * Sets buttonTapped before sending popup_button_tapped with the given action, which stops
     * onDismiss from adding a "back" event afterwards.
     */
    fun logButtonTapped(context: Context, action: String) {
        buttonTapped = true

        val manager = AnalyticsWrapper.getAnalyticManager(context)
        val builder = EventParams.newBuilder()
        builder.putString("action", action)
        manager.sendEvent("popup_button_tapped", builder.build(), false)
    }


    /** Removes the dialog, then hands the finalizer null (no error), which asks for a retry. */
    fun retry() {
        val finalizer = errorFinalizer
        // Cleared before dismiss(), so the onDismiss triggered by it finds no finalizer and does
        // not report the error.
        errorFinalizer = null
        val manager = parentFragmentManager
        dismiss()
        // Finishes the removal first, so a finalizer that calls showServerErrorDialog again does
        // not find this fragment under TAG and reuse it.
        manager.executePendingTransactions()
        finalizer?.onError(null)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val arguments = arguments
        if (arguments != null) {
            error = arguments.getSerializable("error") as Throwable?
        }
        // Without arguments or a stored error there is nothing to show, so the fragment removes
        // itself and returns the base dialog.
        if (arguments == null || error == null) {
            dismissAllowingStateLoss()
            return super.onCreateDialog(savedInstanceState)
        }

        val context = requireContext()

        val root = LayoutInflater.from(context).inflate(R.layout.processing_server_error_dialog, null, false)

        val builder =
            MaterialAlertDialogBuilder(context, R.style.Theme_Photo_Styled_Dialog)
                .setPositiveButton(R.string.ok, ServerErrorDialogClickListener(this, context))
                .setNeutralButton(R.string.processing_server_error_instagram, null)
                .setView(root)

        return builder.create()
            .apply {
                setOnShowListener(ServerErrorDialogShowListener(this, this@ProcessingServerErrorDialogFragment, context))
                setOnDismissListener(this@ProcessingServerErrorDialogFragment)
            }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        // The dismissal can arrive after the fragment is detached; the null check keeps
        // requireContext from throwing then.
        if (!buttonTapped && context != null) {
            val context = requireContext()
            logButtonTapped(context, "back")
        }

        // Reports the original error, meaning no retry; it is skipped after retry() or when no
        // finalizer was set.
        errorFinalizer?.onError(error)
    }

    fun interface ErrorFinalizer {
        fun onError(error: Throwable?)
    }

    companion object {

        private val TAG = KtUtils.getTag(ProcessingServerErrorDialogFragment::class)

        /**
         * Only re-points a fragment already attached under TAG; with none it does nothing, and
         * passing null detaches the current finalizer.
         */
        fun setErrorFinalizer(activity: FragmentActivity, errorFinalizer: ErrorFinalizer?) {
            val manager = activity.supportFragmentManager
            val fragment = manager.findFragmentByTag(TAG)
            if (fragment is ProcessingServerErrorDialogFragment) {
                fragment.errorFinalizer = errorFinalizer
            }
        }

        /**
         * HTTP codes 500 through 600 inclusive count, e.g. 503 gives true and 404 false; a null
         * code gives false. Only the two listed OpeApiException codes count, every
         * InProgressTimeoutException counts, and null or any other error gives false.
         */
        fun isServerError(error: Throwable?): Boolean {
            return when (error) {
                is HttpException -> error.code?.toInt()?.let { it in 500..600 } == true
                is OpeApiException -> error.code == "-5" || error.code == "-7"
                is InProgressTimeoutException -> true
                else -> false
            }
        }

        fun showServerErrorDialog(activity: FragmentActivity, error: Throwable?, errorFinalizer: ErrorFinalizer?): Boolean {
            // A false result tells the caller to handle the error itself.
            if (!isServerError(error)) {
                return false
            }

            val manager = activity.supportFragmentManager

            val fragment = manager.findFragmentByTag(TAG)
            // The existing dialog keeps its first error; only the finalizer is replaced, and no
            // second popup_shown event is sent.
            if (fragment is ProcessingServerErrorDialogFragment) {
                fragment.errorFinalizer = errorFinalizer
            } else {
                val analyticManager = AnalyticsWrapper.getAnalyticManager(activity)
                val builder = EventParams.newBuilder()
                builder.putString("name", "alert_server_error")
                analyticManager.sendEvent("popup_shown", builder.build(), false)

                val args = Bundle().apply {
                    putSerializable("error", error)
                }

                val dialogFragment = ProcessingServerErrorDialogFragment()
                    .apply {
                        this.errorFinalizer = errorFinalizer
                        arguments = args
                    }
                // The synchronous commit makes the fragment findable by TAG as soon as this
                // returns, and it is allowed even after the activity state was saved.
                manager.beginTransaction()
                    .add(dialogFragment, TAG)
                    .commitNowAllowingStateLoss()
            }

            return true
        }
    }
}
