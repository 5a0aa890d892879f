/*
 * Confirmation dialog that, when its arguments carry a processing result, builds a
 * ConstructorModel off the main thread and opens ConstructorActivity with it. onCreateDialog
 * copies the result event, template and optional collage extras into fields and wires the confirm
 * and cancel buttons to listeners that receive the buttons and the progress bar. The suspend
 * function editCombo reads those fields and ends by dismissing the dialog. onDestroy reads
 * constructorJob to decide whether to start the postprocessing cache cleaner.
 */
package com.norvenia.photolab.fragments

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.norvenia.photolab.utils.Utils
import com.informe.halloween.R
import com.norvenia.photolab.activities.ConstructorActivity
import com.norvenia.photolab.activities.ToolbarActivity
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.models.ConstructorModel
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.services.PostprocessingCacheCleanerService
import com.norvenia.photolab.utils.CoroutineOrThread
import com.norvenia.photolab.utils.ErrorHandler
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.stickers.utils.UtilsCommon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import unnamed.CancelClickListener
import unnamed.ConfirmClickListener

class EditComboDialogFragment : BaseDialogFragment() {

    lateinit var templateModel: TemplateModel
    lateinit var resultEvent: ProcessingResultEvent
    var constructorJob: Job? = null
    var collageExtras: Bundle? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val arguments = arguments
        // Without the result event the dialog dismisses itself and returns the base dialog,
        // leaving templateModel and resultEvent uninitialized, so reading them later would throw.
        if (arguments == null || !arguments.containsKey(ProcessingResultEvent.EXTRA)) {
            dismissAllowingStateLoss()
            return super.onCreateDialog(savedInstanceState)
        }

        resultEvent = arguments.getParcelable(ProcessingResultEvent.EXTRA)!!
        templateModel = arguments.getParcelable(TemplateModel.EXTRA)!!
        // Collage extras are optional and stay null when absent.
        collageExtras = arguments.getParcelable("EXTRA_COLLAGE")

        val context = requireContext()
        val view = LayoutInflater.from(context).inflate(R.layout.edit_combo_dialog, null, false)
        val builder = MaterialAlertDialogBuilder(context, R.style.Theme_Photo_Styled_Dialog)
            .setView(view)
        val confirmBtn: View = view.findViewById(android.R.id.button1)
        val cancelBtn: View = view.findViewById(android.R.id.button2)
        val progress: ProgressBar = view.findViewById(android.R.id.progress)
        Utils.tintProgressBar(progress)
        confirmBtn.setOnClickListener(ConfirmClickListener(this, confirmBtn, cancelBtn, progress))
        cancelBtn.setOnClickListener(CancelClickListener(this))
        return builder.create()
    }


    override fun onDestroy() {
        // Starts the cache cleaner only for an existing job that is neither cancelled nor completed;
        // with no job both checks are null, not false, so nothing starts.
        if (constructorJob?.isCancelled == false && constructorJob?.isCompleted == false) {
            PostprocessingCacheCleanerService.start(requireContext(), null)
        }

        super.onDestroy()
    }

    suspend fun editCombo() {
        try {
            // The model is built on the IO dispatcher, and the CoroutineOrThread wraps the scope
            // of this withContext block.
            val model =
                withContext(Dispatchers.IO) {
                    ConstructorModel(
                        requireContext(),
                        templateModel,
                        resultEvent,
                        collageExtras,
                        CoroutineOrThread(this)
                    )
                }

            // Runs back in the caller's context; requireActivity throws if the fragment is
            // detached, and that error falls into the Throwable catch below.
            val activity = requireActivity()
            AnalyticsEvent.logConstructorOpen(activity, "result_screen", templateModel.id)
            val intent = ConstructorActivity.createIntent(activity)
            val bundle = Bundle()
            bundle.putParcelable(TemplateModel.EXTRA, model)
            intent.putExtras(bundle)
            ToolbarActivity.copyLaunchExtras(activity, intent)
            activity.startActivity(intent)

        } catch (e: InterruptedException) {
            // Nop
        } catch (e: Throwable) {
            // Other errors are printed and passed to ErrorHandler only while the fragment is
            // alive, since requireContext would throw otherwise.
            e.printStackTrace()
            if (!UtilsCommon.isDead(this)) {
                ErrorHandler.handle(requireContext(), e)
            }
        }

        // Reached after success or after either catch, so the dialog closes in every case.
        dismissAllowingStateLoss()
    }

    companion object {
        @JvmField
        val TAG = KtUtils.getTag2(EditComboDialogFragment::class)
    }

}
