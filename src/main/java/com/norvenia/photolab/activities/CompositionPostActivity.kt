/*
 * Shows a processing result as a preview, with an editor for a description, and turns it into a
 * shared composition when the description is submitted. share() runs a chain of gates. An
 * already-created composition is checked on the server. Otherwise a user with no token is sent to
 * login, and a multi-photo result goes to a setup screen first. Only after those gates is creation
 * launched in the view model, behind a progress dialog and an ongoing notification.
 * onActivityResult calls share() again when those screens return OK, and finish() hands any
 * created composition back to the caller.
 */
package com.norvenia.photolab.activities


import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.ViewModelProvider

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import com.informe.halloween.R
import com.norvenia.photolab.PhotoLab
import com.norvenia.photolab.activities.portrait.CompositionMultiphotoSetupActivityPortrait
import com.norvenia.photolab.activities.portrait.CompositionPostActivityPortrait
import com.norvenia.photolab.client.CompositionAPI
import com.norvenia.photolab.client.RestClient
import com.norvenia.photolab.client.UserToken
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.fragments.CompositionPostEditorFragment
import com.norvenia.photolab.fragments.CompositionPostPreviewFragment
import com.norvenia.photolab.fragments.CreatedDialogFragment
import com.norvenia.photolab.fragments.ProgressDialogFragment
import com.norvenia.photolab.livedata.StatedData
import com.norvenia.photolab.models.CompositionModel
import com.norvenia.photolab.models.Fixed
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.services.CompositionCreatorViewModel
import com.norvenia.photolab.utils.ErrorHandler
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.NotificationUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.stickers.utils.UtilsCommon

import icepick.State

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import unnamed.CompositionFileCheckCallback
import unnamed.CompositionJobCancelListener
import unnamed.CompositionResultObserver

/**
 * Implements DescriptionEditor so the editor fragment's submit reaches onDescriptionSubmitted,
 * which starts sharing.
 */
open class CompositionPostActivity : ToolbarActivity(), CompositionPostEditorFragment.DescriptionEditor {

    companion object {
        @kotlin.jvm.JvmField
        val TAG: String = UtilsCommon.getTag(CompositionPostActivity::class.java.simpleName)
    }

    /**
     * Must be non-null once share reaches the creation step, because it is read with !!.
     */
    @kotlin.jvm.JvmField
    @State
    var mTemplate: TemplateModel? = null

    @kotlin.jvm.JvmField
    @State
    var mProcessingResult: ProcessingResultEvent? = null

    /**
     * Read from the "session_id" extra on a fresh start; no shown code reads it after that.
     */
    @kotlin.jvm.JvmField
    @State
    var mInputSessionId: Double = 0.0

    /**
     * When non-null, share verifies it on the server instead of creating a new one, and finish
     * returns it as "created_mix".
     */
    @kotlin.jvm.JvmField
    @State
    var mCreatedComposition: CompositionModel? = null

    @kotlin.jvm.JvmField
    @State
    var mFrom: String? = null

    /**
     * Passed both to the preview fragment and to the creation call.
     */
    @kotlin.jvm.JvmField
    @State
    var mCollageExtras: Bundle? = null

    @kotlin.jvm.JvmField
    @State
    var mDescription: String? = null

    /**
     * When true, share skips the login check; no shown code sets it to true.
     */
    @kotlin.jvm.JvmField
    @State
    var mShareWithoutLogin: Boolean = false

    /**
     * Assigned in onCreate, so share must not run before onCreate.
     */
    lateinit var viewModel: CompositionCreatorViewModel

    /**
     * Attached to every progress dialog this activity shows, and attached again after recreation
     * because a restored dialog fragment does not keep it.
     */
    @kotlin.jvm.JvmField
    val cancelListener: ProgressDialogFragment.OnCancelListener = CompositionJobCancelListener(this)

    override fun setupToolbar() {
        setToolbarTitle(Utils.getResString(resources, R.string.mixes_share_to_photolab), 0)
        setToolbarNavigationIcon(R.drawable.ic_back)
    }

    /**
     * A non-null fixed means multi-photo setup already happened, and null means it still may be
     * needed. Each redirect returns early and relies on onActivityResult or a later callback to
     * call share again.
     */
    fun share(fixed: Fixed?) {
        if (mCreatedComposition != null) {
            val dialog = ProgressDialogFragment.showDialog(this, supportFragmentManager, R.string.share_wait)
            // showDialog can return null, in which case no listener is attached.
            if (dialog != null) {
                dialog.onCancelListener = cancelListener
            }
            val client = RestClient.getClient(this)
            client.fetchDoc(mCreatedComposition!!.id).enqueue(object : Callback<CompositionAPI.Doc> {
                override fun onFailure(call: Call<CompositionAPI.Doc>, t: Throwable) {
                    // The callback can arrive after the activity has died, so it touches no UI in
                    // that case.
                    if (UtilsCommon.isDead(this@CompositionPostActivity)) {
                        return
                    }
                    dismissProgressDialog()
                    ErrorHandler.handle(this@CompositionPostActivity, t, errorTarget)
                }

                override fun onResponse(call: Call<CompositionAPI.Doc>, response: Response<CompositionAPI.Doc>) {
                    if (UtilsCommon.isDead(this@CompositionPostActivity)) {
                        return
                    }
                    dismissProgressDialog()

                    // The composition was deleted on the server, so create it again
                    if (response.code() == 404) {
                        // Clearing the field before the recursive call sends it down the
                        // login/create path instead of fetching the same id again.
                        mCreatedComposition = null
                        share(fixed)
                    } else if (ErrorHandler.checkResponse(this@CompositionPostActivity, response)) {
                        CreatedDialogFragment.showDialog(this@CompositionPostActivity, mCreatedComposition)
                    }
                }
            })
            return
        }

        if (!mShareWithoutLogin) {
            // Request code 51735 is matched in onActivityResult, which calls share(null) only on
            // RESULT_OK; a cancelled login ends the attempt.
            if (!UserToken.hasToken(applicationContext)) {
                val intent = CompositionLoginActivity.createIntent(
                        this,
                        CompositionLoginActivity.From.Create,
                        -1L,
                        false
                )
                prepareIntent(intent)
                startActivityForResult(intent, 51735)
                return
            }
        }

        // Example: two source images with fixed null open the setup screen (request 419). Its
        // result comes back as share(fixed), which skips this branch. A single image goes straight
        // on with Fixed.create().
        if (mProcessingResult!!.sourceImages().size > 1 && fixed == null) {
            val intent = Intent(
                    this@CompositionPostActivity,
                    CompositionMultiphotoSetupActivityPortrait::class.java
            )
            intent.putExtra(ProcessingResultEvent.EXTRA, mProcessingResult)
            prepareIntent(intent)
            startActivityForResult(intent, 419)
            return
        }

        val progress = ProgressDialogFragment.showDialog(this, supportFragmentManager, R.string.share_wait)
        if (progress != null) {
            progress.onCancelListener = cancelListener
        }

        // The fields are copied to locals so the coroutine uses the values as they were when
        // sharing started.
        val extras = mCollageExtras
        val resultFixed = fixed ?: Fixed.create()
        val template = mTemplate!!
        val description = mDescription
        val event = mProcessingResult!!

        val app = viewModel.getApplication<PhotoLab>()

        val job = viewModel.job
        if (job != null) {
            // Cancelling the previous job keeps only one creation running at a time.
            job.cancel()
        }
        viewModel.composition.value = StatedData<CompositionModel>(StatedData.State.PROCESS, null, null, 0, null)

        val manager = NotificationManagerCompat.from(app)
        val notificationIntent = Intent(
                app,
                CompositionPostActivityPortrait::class.java
        )
        // The flags together bring back the existing instance through onNewIntent when the
        // notification is tapped, and the extra marks that intent.
        notificationIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK
        notificationIntent.putExtra("from_foreground_notification", true)
        val pending = PendingIntent.getActivity(app, 0, notificationIntent, Utils.getPendingIntentUpdateCurrentFlags())
        val title = app.getString(R.string.combo_notification_title)
        val notification = NotificationUtils.getNotificationBuilder(
                app,
                "processing",
                R.string.processing_notification_channel
        )
        notification.setContentIntent(pending)
        notification.setTicker(title)
        notification.setContentTitle(title)
        notification.setSmallIcon(R.drawable.ic_notification_processing)
        notification.setWhen(System.currentTimeMillis())
        // Shows an indeterminate bar; the 100 and 0 are not used while the bar is indeterminate.
        notification.setProgress(100, 0, true)
        notification.setCategory(NotificationCompat.CATEGORY_PROGRESS)
        notification.setPriority(NotificationCompat.PRIORITY_MAX)
        notification.setAutoCancel(true)
        notification.setOngoing(true)
        // The same id is cancelled in the completion handler below, so both calls refer to one
        // notification.
        manager.notify(1613371275, notification.build())

        val launchedJob = viewModel.viewModelScope.launch {
            viewModel.create(extras, description, event, resultFixed, app, template)
        }
        // The job is stored before the completion handler is registered, so the handler's identity
        // check sees it even if the job has already finished.
        viewModel.job = launchedJob
        // The completion handler receives the same manager that posted the notification above, and
        // removes it only while this job is still the current one.
        launchedJob.invokeOnCompletion {
            val current = viewModel.job
            // Example: sharing twice cancels job A and stores job B. A's handler then finds B
            // current and leaves the notification up, while B's own completion removes it.
            if (current == null || current === launchedJob) {
                manager.cancel(1613371275)
            }
        }
    }

    /**
     * The result is not used by the callers in this class.
     */
    fun dismissProgressDialog(): Boolean {
        return ProgressDialogFragment.dismissDialog(supportFragmentManager)
    }

    /**
     * Always reports RESULT_OK, including the early exits in onCreate, and the data carries
     * "created_mix" only when a composition exists.
     */
    override fun finish() {
        val data = Intent()
        val model = mCreatedComposition
        if (model != null) {
            data.putExtra("created_mix", model)
        }
        setResult(Activity.RESULT_OK, data)
        super.finish()
    }

    /**
     * The two request codes owned by this activity are handled here without calling super. Any
     * other code is forwarded to the content fragment and then to super.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 51735) {
            if (resultCode == Activity.RESULT_OK) {
                share(null)
            }
        } else if (requestCode == 419) {
            if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(Fixed.EXTRA)) {
                share(data.getParcelableExtra(Fixed.EXTRA))
            }
        } else {
            val fragment = supportFragmentManager.findFragmentById(R.id.content)
            fragment?.onActivityResult(requestCode, resultCode, data)
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    @SuppressLint("StringFormatInvalid")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When launching is not allowed, the activity finishes before any layout or state is set
        // up.
        if (!Utils.isLaunchAllowed(this)) {
            finish()
            return
        }

        this.applyBackgroundAttr(R.attr.mainBgColor)

        // Extras are read only on a fresh start; on recreation the @State fields are used as they
        // are.
        if (savedInstanceState == null) {
            val extras = intent.extras
            // Only "session_id" is checked here; a missing processing result would fail later at
            // the !! reads.
            if (null == extras || !extras.containsKey("session_id")) {
                Log.e(TAG, "Empty intent extras!")
                finish()
                return
            }

            mInputSessionId = extras.getDouble("session_id", -1.0)
            mProcessingResult = extras.getParcelable(ProcessingResultEvent.EXTRA)
            mTemplate = extras.getParcelable(TemplateModel.EXTRA)
            mFrom = extras.getString("from")
            mCollageExtras = extras.getBundle("EXTRA_COLLAGE")
        }

        // The provider returns the same view model across configuration changes, so a running job
        // and its state outlive recreation.
        viewModel = ViewModelProvider(this).get(CompositionCreatorViewModel::class.java)
        viewModel.result.observe(this, CompositionResultObserver(this))

        val container = findViewById<ViewGroup>(R.id.content_frame)
        layoutInflater.inflate(
                R.layout.activity_composition_post,
                container,
                true
        )

        Utils.applyBottomInsets(this, findViewById<View>(R.id.editor))

        val fragmentManager = supportFragmentManager
        val existedFragment = fragmentManager.findFragmentById(R.id.content)
        // Ordinals 0 to 2 show the preview, and any other kind throws.
        val kindOrdinal = mProcessingResult!!.kind.ordinal

        when (kindOrdinal) {
            0, 1, 2 -> {
                // Keep the existing preview if it already shows the same result image
                if (existedFragment == null ||
                        existedFragment !is CompositionPostPreviewFragment ||
                        CompositionPostPreviewFragment.TAG != existedFragment.tag ||
                        mProcessingResult!!.resultUri != existedFragment.arguments?.getParcelable<Uri>("EXTRA_IMAGE_URI")
                ) {
                    // The stale fragment is removed and the new preview added in a single
                    // transaction.
                    val transaction = supportFragmentManager.beginTransaction()
                    if (existedFragment != null) {
                        transaction.remove(existedFragment)
                    }
                    transaction.add(
                            R.id.content,
                            CompositionPostPreviewFragment.newInstance(
                                    mProcessingResult!!.resultUri,
                                    mProcessingResult!!.remoteUri,
                                    mCollageExtras,
                                    1.0f
                            ),
                            CompositionPostPreviewFragment.TAG
                    )
                    transaction.commit()
                }
            }
            else -> throw IllegalStateException("event.kind")
        }

        // Only after recreation can a progress dialog already exist, and it has lost its cancel
        // listener.
        if (savedInstanceState != null) {
            var f = supportFragmentManager.findFragmentByTag(ProgressDialogFragment.TAG)
            if (f is ProgressDialogFragment) {
                f.onCancelListener = cancelListener
            }
        }

        val fragmentManager2 = supportFragmentManager
        // The editor is added only when missing, so a recreated activity keeps its existing editor
        // fragment.
        if (null == fragmentManager2.findFragmentById(R.id.editor)) {
            val t = fragmentManager2.beginTransaction()
            val f = CompositionPostEditorFragment()
            val args = Bundle()
            args.putString(Intent.EXTRA_TEXT, null)
            args.putBoolean("is_edit", false)
            f.arguments = args
            t.replace(R.id.editor, f, CompositionPostEditorFragment.TAG)
            t.commit()
        }

        // The check is tied to the result image URI, and the outcome goes to
        // CompositionFileCheckCallback.
        KtUtils.checkFileExistsOnResume(
                this,
                mProcessingResult!!.resultUri,
                CompositionFileCheckCallback(this)
        )
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // Notification taps do not replace the stored intent, so the launch intent with its
        // "session_id" extras stays in place.
        if (intent != null && !intent.getBooleanExtra("from_foreground_notification", false)) {
            setIntent(intent)
        }
    }

    /**
     * Submitting starts sharing with no fixed value, so the multi-photo gate can still apply.
     */
    override fun onDescriptionSubmitted(v: View, description: String?) {
        mDescription = description
        share(null)
    }
}
