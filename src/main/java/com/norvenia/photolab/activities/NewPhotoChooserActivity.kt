/*
 * Runs the photo-picking screen for a template or a composition: the user chooses a picture either
 * from a gallery pager fragment or from a camera preview fragment, and the choice is sent on to
 * the crop screen, the result screen, or back to the caller. onCreate reads the template and mode
 * flags from the intent or saved state and sets the layout flags before super.onCreate, because
 * getLayoutId reads them. It then builds a collapsing header that holds the result preview, an
 * optional original image and an optional looping video, and hooks an offset listener to the app
 * bar. initPhotoChooser, either at once or deferred, chooses the fragment through setInCamera. For
 * compositions, like, repost, comment and bookmark actions call the REST client, and
 * refreshComposition then copies the server state into the shared template before the counters and
 * menu are redrawn.
 */
package com.norvenia.photolab.activities

import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.TextViewCompat

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.util.Pair

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.CustomBehavior
import com.google.android.material.color.MaterialColors
import com.google.android.material.snackbar.Snackbar
import com.informe.halloween.R
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.activities.portrait.CompositionCommentsActivityPortrait
import com.norvenia.photolab.activities.portrait.NewPhotoChooserActivityPortrait
import com.norvenia.photolab.ads.AdPreloadManager
import com.norvenia.photolab.client.CompositionAPI
import com.norvenia.photolab.client.Profile
import com.norvenia.photolab.client.RestClient
import com.norvenia.photolab.client.UserToken
import com.norvenia.photolab.controls.CheckableImageView
import com.norvenia.photolab.controls.CollapsingView
import com.norvenia.photolab.controls.ViewVisibilitySwitcher
import com.norvenia.photolab.controls.coordinatorlayout.CollapsingCompositionLayout
import com.norvenia.photolab.controls.coordinatorlayout.CollapsingImageLayout
import com.norvenia.photolab.controls.coordinatorlayout.ComboActionPanelTransformer
import com.norvenia.photolab.controls.coordinatorlayout.PhotoChooserOverlayOffsetChangedListener
import com.norvenia.photolab.controls.tutorial.PhotoChooserStarTutorialLayout
import com.norvenia.photolab.controls.tutorial.ShowPopupRunnable
import com.norvenia.photolab.db.BlockedUserSource
import com.norvenia.photolab.db.HistorySource
import com.norvenia.photolab.doll.DollActivity
import com.norvenia.photolab.events.CommentsCountChangedEvent
import com.norvenia.photolab.events.DescriptionChangedEvent
import com.norvenia.photolab.events.NewRepostEvent
import com.norvenia.photolab.events.RewardedEvent
import com.norvenia.photolab.events.ShowCollectionsEvent
import com.norvenia.photolab.fragments.FeedFragment
import com.norvenia.photolab.fragments.NationsWarningDialogFragment
import com.norvenia.photolab.fragments.PhotoChooserCameraPreviewFragment
import com.norvenia.photolab.fragments.PhotoChooserCameraPreviewFragmentHideListener
import com.norvenia.photolab.fragments.PhotoChooserImageFragment
import com.norvenia.photolab.fragments.PhotoChooserPagerFragment
import com.norvenia.photolab.fragments.PhotoChooserWebTutorialDialogFragment
import com.norvenia.photolab.loaders.FeedLoader
import com.norvenia.photolab.models.AdType
import com.norvenia.photolab.models.Banner
import com.norvenia.photolab.models.CategoryModel
import com.norvenia.photolab.models.CompositionModel
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.models.config.LocalizedString
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.models.neuroport.NeuroPortraitHelper
import com.norvenia.photolab.services.OpeProcessor
import com.norvenia.photolab.utils.AdHelper
import com.norvenia.photolab.utils.ErrorHandler
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.PermissionHelper
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.photolab.utils.video.VideoPlayerFactory.SimplePlayerEventsListener
import com.norvenia.photolab.utils.video.VideoPlayerManager
import com.norvenia.photolab.utils.video.VideoProxy
import com.norvenia.stickers.gif.GifDrawable
import com.norvenia.stickers.utils.DisplayDimension
import com.norvenia.stickers.utils.GlideUtils
import com.norvenia.stickers.utils.UtilsCommon
import com.norvenia.stickers.utils.toast.ToastType

import icepick.State

import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.max
import kotlin.math.min

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import unnamed.CategoryClickListener
import unnamed.CategoryLoadCallback
import unnamed.CategoryLoaderFactory
import unnamed.DelayedBannerRunnable
import unnamed.DelayedPreviewRunnable
import unnamed.DialogDismissListener
import unnamed.EmptyViewClickListener
import unnamed.GalleryControlClickListener
import unnamed.LikeResultRunnable
import unnamed.NeuroPortraitRunnable
import unnamed.OutdatedRefreshRunnable
import unnamed.PostedPreviewRunnable
import unnamed.WebTutorialRunnable

/**
 * Open so that a subclass can extend it; createIntentFull always targets
 * NewPhotoChooserActivityPortrait. The two fragment interfaces let the pager and camera fragments
 * call back into onImageSelected, openCrop and onCameraClick.
 */
open class NewPhotoChooserActivity : UploaderSensitiveActivity(),
        PhotoChooserPagerFragment.PhotoChooserClient,
        PhotoChooserPagerFragment.OnCameraClickProcessor {

    /**
     * Intent builders, plus a sound switch that is shared by every instance of this screen in the
     * process.
     */
    companion object {
        @JvmField
        val LOG_TAG: String = UtilsCommon.getTag(NewPhotoChooserActivity::class.java.simpleName)

        /**
         * Lives in the companion, so a toggle on one screen is seen by every other instance;
         * onResume re-reads it to sync the sound button and menu icon. It is not saved and starts
         * as false in a new process.
         */
        @JvmField
        var soundOn = false

        /**
         * Gives the back press to the pager fragment found by its tag. It returns false, so the
         * press is not consumed, when no pager fragment is attached (for example while the camera
         * preview fragment fills the container) or when the pager itself declines it.
         */
        @JvmStatic
        fun handleBackPressed(activity: NewPhotoChooserActivity): Boolean {
            val fragment = activity.supportFragmentManager.findFragmentByTag(PhotoChooserPagerFragment.TAG)
            return fragment is PhotoChooserPagerFragment && fragment.onBackPressed()
        }

        @JvmStatic
        fun createIntent(context: Context, template: TemplateModel): Intent {
            // Settings decides per template whether the screen should open in camera mode.
            val startCamera = Settings.isCameraPhotoChooser(context, template)
            return createIntentFull(context, template, startCamera, false)
        }

        @JvmStatic
        fun createIntentWithCamera(context: Context, template: TemplateModel, startCamera: Boolean): Intent {
            return createIntentFull(context, template, startCamera, false)
        }

        /**
         * Builds the intent that every other factory starts from. The extras written here are read
         * back by name in onCreate, so the keys on both sides must stay in step.
         */
        @JvmStatic
        fun createIntentFull(context: Context, template: TemplateModel, startCamera: Boolean, suppressTutorial: Boolean): Intent {
            val intent = Intent(context, NewPhotoChooserActivityPortrait::class.java)

            // The title is the template's own title, except for neuro portrait and doll templates,
            // which get the generic "select photo" string.
            intent.putExtra(
                    Intent.EXTRA_TITLE, if (!NeuroPortraitHelper.isNeuroPortrait(template)
                            && !DollActivity.isDoll(template)
                    ) {
                template.title
            } else {
                context.getString(R.string.constructor_select_photo)
            }
            )
            intent.putExtra(TemplateModel.EXTRA, template)
            // The id travels as a plain long as well as inside the parcelled template, so onCreate
            // can still log which template failed if unparcelling throws.
            intent.putExtra("log_template_id", template.id)
            intent.putExtra("suppress_tutorial", suppressTutorial)
            intent.putExtra("start_camera", startCamera)
            // The caller's screen name is only known when the context is an Activity; otherwise
            // null is stored and sent as-is in the photo_chooser_screen_shown event.
            intent.putExtra(
                    "from_tab_or_activity",
                    if (context is Activity) AnalyticsUtils.getScreenName(context) else null
            )

            return intent
        }

        @JvmStatic
        fun createDeepLinkIntent(context: Context, template: TemplateModel): Intent {
            // The camera choice comes from the same Settings check that createIntent uses.
            val startCamera = Settings.isCameraPhotoChooser(context, template)
            val intent = createIntentWithCamera(context, template, startCamera)
            // onCreate copies this flag into mFromDeepLink, and getUpIntent returns a parent
            // intent only when it is set.
            intent.putExtra("from_deep_link", true)
            return intent
        }

        /**
         * onCreate defers initPhotoChooser only when lazy_init_photo_chooser is set, there is no
         * saved state and the preview layout is used.
         */
        @JvmStatic
        fun createLazyIntent(context: Context, template: TemplateModel, mainCategoryId: Int?, startCamera: Boolean): Intent {
            val intent = createIntentWithCamera(context, template, startCamera)
            intent.putExtra("lazy_init_photo_chooser", true)
            // Only positive ids are forwarded. For example, null or 0 writes no extra, and
            // onCreate then passes null to CategoryLoaderFactory.
            if (mainCategoryId != null && mainCategoryId > 0) {
                intent.putExtra("force_category_id", mainCategoryId)
            }
            return intent
        }

        @JvmStatic
        fun getSoundVolume(): Float {
            // Full volume or mute; there are no levels in between.
            return if (soundOn) 1f else 0f
        }

        @JvmStatic
        fun toggleSound(): Boolean {
            soundOn = !soundOn
            return soundOn
        }
    }

    /**
     * Set by onResume when ad preloading is postponed behind a lazy init; onPause preloads if it
     * is still set, and preloadAds clears it.
     */
    @JvmField
    var pendingAdPreload = false

    /**
     * Created in onCreate only when the preview layout is used; setInCamera replays its last
     * offset so that it applies the new correction flag.
     */
    @JvmField
    var offsetListener: PhotoChooserOverlayOffsetChangedListener? = null

    /**
     * Taken from the intent's CropNRotateModel extra. When it is non-empty the screen returns
     * chosen models to its caller: history, ads, the nations warning and the crop flow all change
     * their behaviour.
     */
    @JvmField
    var cropModels: Array<CropNRotateModel>? = null

    @JvmField
    var menuItemClickListener: Toolbar.OnMenuItemClickListener? = null

    /**
     * Filled in onCreate from the intent, or from the parcel saved in onSaveInstanceState; when it
     * stays null, onCreate finishes at once.
     */
    @JvmField
    var template: TemplateModel? = null

    @JvmField
    var appBarLayout: AppBarLayout? = null

    @JvmField
    var coordinatorLayout: CoordinatorLayout? = null

    @JvmField
    var collapsingToolbarLayout: CollapsingToolbarLayout? = null

    @JvmField
    var categoryContainer: View? = null

    @JvmField
    var comboActionPanel: ComboActionPanelTransformer? = null

    /**
     * The collapsing layout's scroll flags, captured in onCreate after any camera override, so
     * updatePermissionsView can put them back after setting 0.
     */
    @JvmField
    var toolbarScrollFlags = 0

    /**
     * Pixel height of the preview area worked out in onCreate. It sizes the collapsing layout, the
     * Glide requests and the camera fragment arguments.
     */
    @JvmField
    var previewSideSize = 0

    @JvmField
    var actionToolbar: Toolbar? = null

    @JvmField
    var repostButton: AppCompatTextView? = null

    @JvmField
    var commentButton: AppCompatTextView? = null

    @JvmField
    var likeButton: AppCompatCheckedTextView? = null

    @JvmField
    var playerView: PlayerView? = null

    @JvmField
    var videoPlayerManager: VideoPlayerManager? = null

    /**
     * Only set with the original layout, from the template's result preview video URL.
     */
    @JvmField
    var previewVideoUrl: String? = null

    /**
     * Cached result of the check that the template is a CompositionModel, used by listeners and in
     * onResume.
     */
    @JvmField
    var isComposition = false

    /**
     * The camera request from the intent; mInCamera holds the mode that is actually showing and
     * can change at run time.
     */
    @JvmField
    var startCamera = false

    /**
     * Filled by the sticky RewardedEvent subscriber; finish removes the sticky copy from the bus.
     */
    @JvmField
    var rewardedEvent: RewardedEvent? = null

    @JvmField
    var toolbarHeight = 0

    /**
     * Keeps the star tutorial popup once it is created, so the delayed runnable does not build a
     * second one.
     */
    @JvmField
    var starTutorialPopup: PopupWindow? = null

    @JvmField
    var offsetChangedListener: AppBarLayout.OnOffsetChangedListener? = null

    @JvmField
    var overlaySwitcher: ViewVisibilitySwitcher? = null

    /**
     * The 3-second fallback posted on the app bar for lazy init; initPhotoChooser removes it, and
     * onResume uses a non-null value to postpone ad preloading.
     */
    @JvmField
    var lazyInitRunnable: Runnable? = null

    @JvmField
    @State
    var hasVideo = false

    /**
     * When still null at the end of onCreate a loader fetches it; showCategory hides the category
     * row while it stays null.
     */
    @JvmField
    @State
    var mCategoryModel: CategoryModel? = null

    /**
     * Nullable: onCreate sets it only on a fresh start, so getUpIntent also checks the intent
     * extra when it is null.
     */
    @JvmField
    @State
    var mFromDeepLink: Boolean? = null

    @JvmField
    @State
    var mInCamera = false

    /**
     * Set when the user leaves for crop or result; onResume then increments the photo chooser id
     * once and clears it.
     */
    @JvmField
    @State
    var mIncreasePhotoChooserId = false

    /**
     * True when the permission for the current mode (camera or storage) is missing; overlay and
     * preview clicks ignore app bar moves while it is set.
     */
    @JvmField
    @State
    var mNoPermissions = false

    /**
     * Marks a return from crop or result; onResume reads it for the multi-move tutorial and always
     * clears it.
     */
    @JvmField
    @State
    var mReturnedFromCrop = false

    /**
     * Also set to true when the web tutorial dialog reports it was shown, so it appears at most
     * once for this screen's state.
     */
    @JvmField
    @State
    var mSuppressTutorial = false

    /**
     * The preview and original layout flags are decided once on a fresh start, before
     * super.onCreate, because getLayoutId picks the content layout from them.
     */
    @JvmField
    @State
    var mWithOriginalLayout = false

    @JvmField
    @State
    var mWithPreviewLayout = false

    /**
     * Given to the web tutorial dialog in showWebTutorial.
     */
    @JvmField
    var dismissListener: DialogInterface.OnDismissListener = DialogDismissListener(this)

    /**
     * One handler for the repost, comment and like views, whether they come from the bottom badge
     * panel or from the toolbar's action views.
     */
    @JvmField
    var actionClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            val activity = this@NewPhotoChooserActivity
            // Does nothing once the activity is dead, and for plain templates, since every branch
            // casts the template to CompositionModel.
            if (UtilsCommon.isDead(activity) || template !is CompositionModel) {
                return
            }

            // Repost opens the reposts list. This check stands alone, so a repost click still
            // reaches the comment and like checks below, which do not match its id.
            if (v.id == R.id.btn_repost) {
                val intent = CompositionRepostsActivity.newIntent(
                        activity,
                        template as CompositionModel
                )
                prepareIntent(intent)
                startActivity(intent)
            }

            if (v.id == R.id.btn_comment) {
                // The tap is logged before the comments screen opens.
                val analyticId = template!!.getAnalyticId()
                val manager = AnalyticsWrapper.getAnalyticManager(activity)
                val builder = EventParams.newBuilder()
                builder.putString("compositionId", AnalyticsEvent.normalizeName(analyticId))
                manager.sendEvent("comments_tapped", builder.build(), false)

                val composition = template as CompositionModel
                val intent = Intent(activity, CompositionCommentsActivityPortrait::class.java)
                intent.putExtra(TemplateModel.EXTRA, composition)
                prepareIntent(intent)
                startActivity(intent)
            } else if (v.id == R.id.btn_like) {
                val context: Activity = activity
                val compositionModel = template as CompositionModel
                val compositionId = compositionModel.id

                // Without a token the user is sent to login with request code 51735.
                // onActivityResult then refreshes the composition and clicks like again if it is
                // still not liked.
                if (!UserToken.hasToken(applicationContext)) {
                    val loginIntent = CompositionLoginActivity.createIntent(
                            activity,
                            CompositionLoginActivity.From.Like,
                            compositionId,
                            false
                    )
                    prepareIntent(loginIntent)
                    startActivityForResult(loginIntent, 51735)
                    return
                }

                // The old state picks both the analytics event and the endpoint. The local model
                // is not flipped here; the refresh after success reloads meLiked and likes from
                // the server.
                val wasMeLiked = compositionModel.meLiked

                if (wasMeLiked) {
                    val analyticId = template!!.getAnalyticId()
                    val manager = AnalyticsWrapper.getAnalyticManager(activity)
                    val builder = EventParams.newBuilder()
                    builder.putString("compositionId", AnalyticsEvent.normalizeName(analyticId))
                    manager.sendEvent("composition_unlike", builder.build(), false)
                } else {
                    // The like event also carries the feed position, the lower-cased source tab
                    // and the tag, which the unlike event leaves out.
                    val analyticId = template!!.getAnalyticId()
                    val source = compositionModel.source
                    val tag = compositionModel.tag
                    val noAdPosition = compositionModel.noAdPosition
                    val manager = AnalyticsWrapper.getAnalyticManager(activity)
                    val builder = EventParams.newBuilder()
                    builder.putString("compositionId", AnalyticsEvent.normalizeName(analyticId))
                    builder.build().params.put("position", Integer.toString(noAdPosition))
                    builder.putString("tabLegacyId", AnalyticsEvent.normalizeName(source.lowercase(Locale.getDefault())))
                    builder.putString("tag", tag)
                    manager.sendEvent("composition_like", builder.build(), false)
                }

                // Unlike when already liked, like otherwise, against the same composition id.
                val request =
                        if (wasMeLiked) RestClient.getClient(activity).unlike(compositionId)
                        else RestClient.getClient(activity).like(compositionId)
                request.enqueue(object : Callback<Void> {
                    override fun onFailure(call: Call<Void>, t: Throwable) {
                        if (UtilsCommon.isDead(this@NewPhotoChooserActivity)) return

                        // Failures are reported by ErrorHandler, with the collapsing toolbar
                        // layout also passed in.
                        ErrorHandler.handle(
                                context,
                                t,
                                collapsingToolbarLayout
                        )
                    }

                    override fun onResponse(call: Call<Void>, response: Response<Void>) {
                        // Only a live activity and a response that passes checkResponse start the
                        // refresh. The LikeResultRunnable runs after the model fields are copied
                        // and before the counters are redrawn.
                        if (!UtilsCommon.isDead(this@NewPhotoChooserActivity)
                                && ErrorHandler.checkResponse(context, response)) {
                            refreshComposition(
                                    LikeResultRunnable(
                                            compositionId,
                                            compositionModel
                                    ), false
                            )
                        }
                    }
                })
            }
        }
    }

    /**
     * Shows or hides composition menu items to match the settings and the model. Each visibility
     * is written only when it differs. Nothing happens for plain templates or when the toolbar has
     * no menu.
     */
    open fun updateMenuItems() {
        val menu = getToolbarMenu() ?: return
        val allowComments = Settings.isAllowComments(this)
        val current = template
        if (current is CompositionModel) {
            // More, delete and info are only ever turned on here, never hidden again; delete and
            // info need meOwner.
            val more = menu.findItem(R.id.more)
            if (more != null && !more.isVisible) {
                more.isVisible = true
            }
            // Share, like, repost and comment follow the allow-comments setting both ways, so a
            // change in settings is reflected when this runs again.
            val share = menu.findItem(R.id.share)
            if (share != null && share.isVisible != allowComments) {
                share.isVisible = allowComments
            }
            val like = menu.findItem(R.id.like)
            if (like != null && like.isVisible != allowComments) {
                like.isVisible = allowComments
            }
            val repost = menu.findItem(R.id.repost)
            if (repost != null && repost.isVisible != allowComments) {
                repost.isVisible = allowComments
            }
            val comment = menu.findItem(R.id.comment)
            if (comment != null && comment.isVisible != allowComments) {
                comment.isVisible = allowComments
            }
            if (current.meOwner) {
                val delete = menu.findItem(R.id.delete)
                if (delete != null && !delete.isVisible) {
                    delete.isVisible = true
                }
            }
            if (current.meOwner) {
                val info = menu.findItem(R.id.info)
                if (info != null && !info.isVisible) {
                    info.isVisible = true
                }
            }
            // The sound item needs audio in the template, video playback turned on for this
            // device, and a player view in the layout.
            val soundVisible = current.hasSound() && hasVideo && playerView != null
            val sound = menu.findItem(R.id.sound_control)
            if (sound != null && sound.isVisible != soundVisible) {
                sound.isVisible = soundVisible
            }
            val star = menu.findItem(R.id.star)
            if (star != null) {
                // The star icon shows the bookmark state and is re-tinted, since setIcon replaces
                // the tinted drawable.
                star.setIcon(
                        if (current.meBookmarked) R.drawable.ic_add_to_collection_pressed
                        else R.drawable.ic_add_to_collection_normal
                )
                Utils.tintMenuItem(star, getToolbarIconColor())
            }
            val moreStar = menu.findItem(R.id.more_star)
            if (moreStar != null) {
                moreStar.setIcon(
                        if (current.meBookmarked) R.drawable.ic_add_to_collection_pressed_gray
                        else R.drawable.ic_add_to_collection_normal_gray
                )
                // The overflow copy uses gray icons and switches its title between remove and add.
                moreStar.setTitle(
                        if (current.meBookmarked) R.string.remove_from_favorites
                        else R.string.menu_add_to_favs
                )
            }
            val moreShare = menu.findItem(R.id.more_share)
            // Share and copy-link in the overflow are only hidden here when comments are not
            // allowed; nothing in this method shows them again.
            if (moreShare != null && !Settings.isAllowComments(this)) {
                moreShare.isVisible = false
            }
            val moreCopyLink = menu.findItem(R.id.more_copy_link)
            if (moreCopyLink != null && !Settings.isAllowComments(this)) {
                moreCopyLink.isVisible = false
            }
        }
    }

    /**
     * No-op for plain templates or when no repost view has been bound yet; inflateToolbarMenu or
     * onCreate's bottom panel binds one.
     */
    fun updateRepostCount() {
        val button = repostButton
        if (template is CompositionModel && button != null) {
            button.text = Utils.formatCount(
                    applicationContext,
                    (template as CompositionModel).amountChildren
            )
        }
    }

    override fun isToolbarEnabled(): Boolean {
        // The base toolbar is turned off while the camera preview is showing.
        return !mInCamera
    }

    override fun setMenuItemClickListener(listener: Toolbar.OnMenuItemClickListener?) {
        menuItemClickListener = listener
    }

    override fun getSessionId(): Double {
        return mSessionId
    }

    /**
     * Without the original layout the whole app bar is coloured. With it, the toolbar is always
     * coloured and the app bar only in landscape.
     */
    override fun setToolbarColor(color: Int) {
        if (!mWithOriginalLayout) {
            val layout = findViewById<View>(R.id.app_bar_layout)
            layout?.setBackgroundColor(color)
            return
        }

        val toolbarView = findViewById<View>(R.id.toolbar)
        toolbarView?.setBackgroundColor(color)

        var coutours: View? = null
        val landscape = resources.getBoolean(com.norvenia.stickers.R.bool.landscape)
        if (landscape) {
            coutours = findViewById(R.id.app_bar_layout)
        }
        coutours?.setBackgroundColor(color)
    }

    /**
     * Any throwable raised while dispatching a touch is printed and the event is reported as
     * handled, so the crash does not go further.
     */
    override fun dispatchTouchEvent(e: MotionEvent): Boolean {
        return try {
            super.dispatchTouchEvent(e)
        } catch (e1: Throwable) {
            e1.printStackTrace()
            true
        }
    }

    /**
     * Works out which permission is missing for the current mode. The placeholder view is shown
     * only in camera mode. For example, in gallery mode without storage permission mNoPermissions
     * becomes true, yet the placeholder stays hidden.
     */
    fun updatePermissionsView() {
        val hasPermissions = hasPermissions()
        mNoPermissions = !hasPermissions
        val noPermissions = mInCamera && !hasPermissions
        findViewById<View>(R.id.no_permissions_view).visibility =
                if (noPermissions) View.VISIBLE else View.GONE
        if (noPermissions) {
            // The gallery and empty-view buttons are bound only while the placeholder is visible.
            findViewById<View>(R.id.no_permissions_gallery_control)
                    .setOnClickListener(GalleryControlClickListener(this))
            findViewById<View>(R.id.empty_view_button)
                    .setOnClickListener(EmptyViewClickListener(this))
        }

        // Scrolling is turned off (flags 0) only when camera mode lacks permission; in every other
        // case the captured toolbarScrollFlags are put back. The params are set again so the new
        // flags take effect.
        val params = collapsingToolbarLayout!!.layoutParams as AppBarLayout.LayoutParams
        params.scrollFlags = if (hasPermissions || !noPermissions) toolbarScrollFlags else 0
        collapsingToolbarLayout!!.layoutParams = params
    }

    override fun finish() {
        // Removes the sticky RewardedEvent so the next subscriber does not receive this screen's
        // reward.
        EventBus.getDefault().removeStickyEvent(RewardedEvent::class.java)
        super.finish()
    }

    override fun finishAfterTransition() {
        val layout = collapsingToolbarLayout
        // With the original layout the collapsing layout's correction is turned off before the
        // exit transition runs.
        if (layout != null && mWithOriginalLayout) {
            (layout as CollapsingCompositionLayout).setDisableCorrection(true)
        }
        super.finishAfterTransition()
    }

    override fun onCameraClick(): Boolean {
        // Handled only when the intent allowed camera mode: switch the fragment and collapse the
        // header. Returning false lets the caller do its own handling.
        if (startCamera) {
            setInCamera(true)
            collapseAppBar()
            return true
        }
        return false
    }

    open fun collapseAppBar() {
        appBarLayout!!.setExpanded(false, true)
    }

    override fun onPermissionsChanged() {
        // After a grant or denial the placeholder and scroll flags are refreshed, and a fully
        // expanded header moves to its middle position.
        updatePermissionsView()
        goMiddleIfExpanded()
    }

    open fun expandAppBar() {
        appBarLayout!!.setExpanded(true, true)
    }

    /**
     * Sticky, so a reward posted before this screen subscribed is still delivered here.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun handle(event: RewardedEvent) {
        rewardedEvent = event
    }

    /**
     * Reloads the composition from the server into the shared template. The runnable runs first,
     * then the comment, repost, like and menu views are redrawn. A plain template returns at once,
     * and the runnable never runs.
     */
    fun refreshComposition(runnable: Runnable?, finishIfNotFound: Boolean) {
        val compositionModel = template as? CompositionModel ?: return

        val compositionId = compositionModel.id
        val activity: Activity = this
        RestClient.getClient(this).fetchDoc(compositionId)
                .enqueue(object : Callback<CompositionAPI.Doc> {
                    override fun onResponse(call: Call<CompositionAPI.Doc>, response: Response<CompositionAPI.Doc>) {
                        if (UtilsCommon.isDead(this@NewPhotoChooserActivity)) return

                        // A 404 with finishIfNotFound removes the composition from history, shows
                        // an error toast and closes the screen without running the runnable.
                        if (finishIfNotFound && response.code() == 404) {
                            HistorySource.deleteAsync(activity, compositionModel)
                            Utils.showToast(
                                    activity,
                                    R.string.photo_chooser_web_not_found,
                                    ToastType.ERROR
                            )
                            finish()
                            return
                        }

                        // A failed check stops here, so neither the model nor the runnable is
                        // touched.
                        if (!ErrorHandler.checkResponse(activity, response)) return
                        val doc = response.body()!!

                        compositionModel.meBookmarked = doc.isMeBookmarked()
                        compositionModel.likes = doc.likes
                        compositionModel.meLiked = doc.isMeLiked()
                        compositionModel.meOwner = doc.isMeOwner()
                        compositionModel.amountChildren = doc.amountChildren
                        // Clearing outdated marks the model as matching the server after this
                        // copy.
                        compositionModel.outdated = false

                        runnable?.run()
                        updateCommentCount()
                        updateRepostCount()
                        updateLikes()
                        updateMenuItems()
                    }

                    override fun onFailure(call: Call<CompositionAPI.Doc>, t: Throwable) {
                        // Network failures are only reported; the model keeps its old values.
                        if (UtilsCommon.isDead(this@NewPhotoChooserActivity)) return

                        ErrorHandler.handle(
                                activity,
                                t,
                                collapsingToolbarLayout
                        )
                    }
                })
    }

    /**
     * Called by the pager or camera fragment with the chosen images. The list must not be empty,
     * since its first element is read for logging.
     */
    override fun onImageSelected(
            list: List<CropNRotateModel>,
            source: String?,
            view: ImageView?,
            position: Int,
            category: String?,
            tab: String?,
            extra: String?
    ) {
        val model = list[0]
        val current = template!!
        AnalyticsEvent.logPhotoSelected(
                this,
                current.legacyId,
                source,
                Utils.getAnalyticsUri(this, model.uriPair.source.uri),
                if (current is CompositionModel) AnalyticsEvent.PhotoSelectedFor.Composition
                else AnalyticsEvent.PhotoSelectedFor.Default,
                0,
                position,
                category,
                tab,
                extra
        )
        // In camera mode, when online and no launch is already in progress, crop is skipped:
        // OpeProcessor is prepared and the result screen opens with the ad type from the preload
        // manager.
        if (mInCamera && !isActivityStarting() && UtilsCommon.isOnline(this)) {
            try {
                val models = list.toTypedArray()
                val sessionId = mSessionId
                onBeforeLeave()
                OpeProcessor.prepare(this, sessionId, current, models)
                val manager = AdHelper.getAdManager(this) as AdPreloadManager
                val type = manager.getResultAdType()
                val intent = ResultActivity.newIntent(this, sessionId, current, models, type, false)
                prepareIntent(intent)
                // Window animation is turned off only when an interstitial is both the chosen type
                // and already loaded.
                if (type == AdType.INTERSTITIAL && manager.isInterstitialLoaded()) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                }
                startActivity(intent)
                // Further launches are locked, and the flags make onResume count a new photo
                // chooser id and treat the return as one from crop.
                lockActivityStart()
                mReturnedFromCrop = true
                mIncreasePhotoChooserId = true
            } catch (e: Throwable) {
                Log.e(LOG_TAG, "onImageSelected", e)
            }
            return
        }
        // A shared element transition is offered only for gallery picks that have a view; camera
        // picks and a null view pass null.
        val pairs = arrayOf(Pair<View, String>(view, getString(R.string.transition_image_name)))
        startCrop(list, if ("camera" == source || view == null) null else pairs)
    }

    fun getPagerFragment(): PhotoChooserPagerFragment? {
        // Returns null when the container holds the camera fragment or nothing.
        val fragment = supportFragmentManager.findFragmentByTag(PhotoChooserPagerFragment.TAG)
        return if (fragment is PhotoChooserPagerFragment) fragment else null
    }

    fun hasPermissions(): Boolean {
        // Which permission counts depends on the mode: camera permissions in camera mode, storage
        // permissions otherwise.
        return if (mInCamera) PermissionHelper.hasCameraPermissions(this) else PermissionHelper.hasStoragePermissions(this)
    }

    override fun getCoordinator(): CoordinatorLayout? {
        return coordinatorLayout
    }

    /**
     * Adds the toolbar menu only with the preview layout. Compositions get the owner or user menu,
     * and only when social features are on; plain templates always get the effect menu.
     */
    fun inflatePreviewMenu() {
        if (!mWithPreviewLayout) {
            return
        }
        val current = template
        if (current is CompositionModel) {
            if (Utils.isSocialEnabled(this)) {
                if (current.meOwner) {
                    inflateToolbarMenu(R.menu.mix_my_photochooser)
                } else {
                    inflateToolbarMenu(R.menu.mix_user_photochooser)
                }
            }
        } else {
            inflateToolbarMenu(R.menu.effect_photochooser)
        }
    }

    /**
     * Chooses the starting fragment. It may be called directly from onCreate or later from the
     * lazy-init runnable, listener or transition. It removes any pending fallback first, so that
     * runnable no longer fires.
     */
    fun initPhotoChooser() {
        if (UtilsCommon.isDead(this)) {
            return
        }

        val runnable = lazyInitRunnable
        if (runnable != null) {
            appBarLayout!!.removeCallbacks(runnable)
            lazyInitRunnable = null
        }

        // Camera mode survives only on devices with some camera. For example, mInCamera true on a
        // device without one falls back to the gallery pager.
        val startCamera = if (mInCamera) {
            packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
        } else {
            false
        }

        setInCamera(startCamera)
    }

    override fun openCrop(list: List<CropNRotateModel>, vararg pairs: Pair<View, String>) {
        startCrop(list, pairs)
    }

    /**
     * Three layouts: no preview, composition-style preview with the original image, or plain
     * preview.
     */
    override fun getLayoutId(): Int {
        return if (!mWithPreviewLayout) {
            R.layout.photo_chooser_activity_no_preview
        } else {
            if (mWithOriginalLayout) R.layout.photo_chooser_new_composition_activity_content else R.layout.photo_chooser_activity_content
        }
    }

    /**
     * True when the intent supplied crop models, which puts the screen in return-to-caller mode.
     */
    fun hasCropModels(): Boolean = !UtilsCommon.isEmpty(cropModels)

    /**
     * Handles three request codes. 4587 finishes the screen and then falls through to the
     * login-result handling below. 7684 is the crop request from startCrop in return-to-caller
     * mode. 51735 is the login started by like or bookmark. Every other code goes straight to
     * super.
     */
    @TargetApi(19)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.w(LOG_TAG, "onActivityResult request:$requestCode result:$resultCode")
        if (UtilsCommon.isDead(this)) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        if (requestCode != 4587) {
            if (requestCode == 7684) {
                // A crop result that carries models is passed on to this screen's caller as its
                // own result before finishing; other results leave the screen open.
                if (resultCode == RESULT_OK && data != null && data.hasExtra(CropNRotateModel.TAG)) {
                    setResult(resultCode, data)
                    finish()
                }
                super.onActivityResult(requestCode, resultCode, data)
                return
            }
            if (requestCode != 51735) {
                super.onActivityResult(requestCode, resultCode, data)
                return
            }
        } else {
            finish()
        }
        // After a successful login the feeds are told to reload and the composition is refreshed;
        // the pending action resumes inside the refresh runnable.
        if (resultCode == RESULT_OK) {
            // Assumes the login result always carries data with its From value.
            val from = data!!.getParcelableExtra<CompositionLoginActivity.From>(CompositionLoginActivity.From.EXTRA)
            FeedLoader.notifyFeedChanged(this)
            refreshComposition(object : Runnable {
                override fun run() {
                    if (UtilsCommon.isDead(this@NewPhotoChooserActivity) || !isComposition) {
                        return
                    }
                    val composition = template as CompositionModel
                    inflatePreviewMenu()
                    // Like resumes only if the refreshed model is still not liked, by clicking the
                    // bound like view.
                    if (from == CompositionLoginActivity.From.Like) {
                        if (!composition.meLiked) {
                            likeButton?.performClick()
                        }
                    } else if (from == CompositionLoginActivity.From.Bookmark && !composition.meOwner
                            && !composition.meBookmarked && getToolbarMenu() != null) {
                        val fromMenu = data.getBooleanExtra("from_menu", false)
                        toggleBookmark(false, !fromMenu, composition)
                    }
                }
            }, false)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The order matters: the template and the layout flags must exist before super.onCreate, views
     * are looked up after it, and the fragment is chosen only after the header is built.
     */
    @SuppressLint("RtlHardcoded")
    override fun onCreate(savedInstanceState: Bundle?) {
        val resources = resources
        val intent = intent
        val classLoader = classLoader
        // Custom Parcelables in the extras and saved state need the app's class loader to
        // unparcel.
        intent?.setExtrasClassLoader(classLoader)
        savedInstanceState?.classLoader = classLoader

        // The from_camera extra forces landscape handling even on portrait resources.
        val landscape =
                resources.getBoolean(R.bool.landscape) || intent.getBooleanExtra("from_camera", false)

        var logTemplateId = -1L
        // Unparcelling is guarded; if it throws, the template stays null and the failure is logged
        // together with the template id read above.
        try {
            if (savedInstanceState == null) {
                logTemplateId = intent.getLongExtra("log_template_id", -1L)
                mFromDeepLink =
                        intent.getBooleanExtra("from_deep_link", false)
                mSuppressTutorial =
                        intent.getBooleanExtra("suppress_tutorial", false)
                this.template = intent.getParcelableExtra(TemplateModel.EXTRA)
            } else {
                this.template = savedInstanceState.getParcelable(TemplateModel.EXTRA)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            AnalyticsUtils.logMessage("getParcelable Template failed: id=$logTemplateId")
            AnalyticsUtils.logException(e, this)
        }
        // A null template still calls super.onCreate, which Android requires, and then finishes
        // after logging the bundle, the deep-link flag and the id.
        if (this.template == null) {
            Log.e(LOG_TAG, "Template is null!")
            AnalyticsUtils.logMessage(
                    "savedInstanceState=${savedInstanceState?.toString() ?: "null"}"
            )
            AnalyticsUtils.logMessage("fromDeepLink=${mFromDeepLink}")
            AnalyticsUtils.logMessage("logTemplateId=${logTemplateId}")
            AnalyticsUtils.logException(NullPointerException("this.mTemplate = null"), this)
            super.onCreate(savedInstanceState)
            finish()
            return
        }
        val template = this.template!!

        startCamera = intent.getBooleanExtra("start_camera", false)
        // On a fresh start camera mode follows the request, unless the template's default tab is
        // IWS; on recreation the field's current value is kept.
        mInCamera =
                if (savedInstanceState == null) startCamera && !template.isIWSTabDefault()
                else mInCamera

        if (intent.hasExtra(CropNRotateModel.TAG)) {
            // Crop models are re-read from the intent on every creation, since they are not part
            // of the saved state.
            cropModels = Utils.getParcelableArray(
                    intent.extras,
                    CropNRotateModel.TAG,
                    Array<CropNRotateModel>::class.java
            )
        }

        isComposition = template is CompositionModel

        if (null == savedInstanceState) {
            // The photo chooser id is incremented on the first resume unless the caller opted out.
            mIncreasePhotoChooserId = !intent.getBooleanExtra(
                    "not_increment_photochooser_id",
                    false
            )
            // The preview needs a non-neuro-portrait template with a preview URL.
            val withPreviewLayout =
                    !NeuroPortraitHelper.isNeuroPortrait(template) && !TextUtils.isEmpty(
                            template.getPreviewUrl(
                                    this
                            )
                    )
            mWithPreviewLayout = withPreviewLayout
            // The original layout needs the preview, and then either a composition, or the setting
            // plus both result and original URLs. For example, a plain template with the setting
            // on but no originalUrl gets the plain preview layout.
            mWithOriginalLayout = withPreviewLayout && (isComposition || Settings.withOriginalTemplateStyle(this)
                    && !TextUtils.isEmpty(template.resultUrl) && !TextUtils.isEmpty(template.originalUrl))
        }

        super.onCreate(savedInstanceState)

        if (null == savedInstanceState) {
            // The screen-shown event is sent only once per fresh start, not on rotation.
            val fromTabOrActivity = intent.getStringExtra("from_tab_or_activity")
            val manager = AnalyticsWrapper.getAnalyticManager(this)
            val builder = EventParams.newBuilder()
            builder.putString("fromTabOrActivity", fromTabOrActivity)
            manager.sendEvent("photo_chooser_screen_shown", builder.build(), false)
        }

        var reloadAfterCreate = false
        // For compositions with social features on, the avatar opens the author's profile when the
        // user data is valid.
        if (template is CompositionModel && Utils.isSocialEnabled(this)) {
            val avatar = avatarView
            if (avatar != null && template.isUserValid()) {
                setAvatar(template.userProfilePicture)
                avatar.setBackgroundResource(R.drawable.default_borderless_selector)
                avatar.setOnClickListener(ToolbarActivityUserClickListener(this, template))
            }

            // An outdated composition is refreshed with finishIfNotFound, so a deleted one closes
            // the screen.
            if (template.outdated) {
                refreshComposition(OutdatedRefreshRunnable(this), true)
                reloadAfterCreate = true
            }
        }

        // History gets the template only on a fresh start, when no outdated refresh was started
        // and the screen is not returning crop models to a caller.
        if (savedInstanceState == null && !reloadAfterCreate && !hasCropModels()) {
            HistorySource.putAsync(this, template)
        }

        toolbarHeight = resources.getDimensionPixelSize(R.dimen.toolbar_height)
        appBarLayout = findViewById(R.id.app_bar_layout)
        coordinatorLayout = findViewById(R.id.coordinator_layout)
        actionToolbar = findViewById(R.id.action_toolbar)
        collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar_layout)

        categoryContainer = findViewById(R.id.category_container)
        if (mWithPreviewLayout) {
            // When camera mode is requested, a plain AppBarLayout.Behavior replaces the layout's
            // own behavior and fixed scroll flags are set.
            if (startCamera) {
                val coordinatorLayoutParams =
                        appBarLayout!!.layoutParams as CoordinatorLayout.LayoutParams
                coordinatorLayoutParams.behavior = AppBarLayout.Behavior()
                appBarLayout!!.layoutParams = coordinatorLayoutParams

                val params =
                        collapsingToolbarLayout!!.layoutParams as AppBarLayout.LayoutParams
                // scroll | exitUntilCollapsed | enterAlwaysCollapsed | snap
                params.scrollFlags = 27
                collapsingToolbarLayout!!.layoutParams = params
            }
            val params =
                    collapsingToolbarLayout!!.layoutParams as AppBarLayout.LayoutParams
            // Captured after the optional override, so updatePermissionsView restores the
            // camera-start flags rather than the XML ones.
            toolbarScrollFlags = params.scrollFlags
            previewVideoUrl =
                    if (mWithOriginalLayout) template.resultPreviewVideoUrl else null
            // Video is skipped on low-end devices and when the template has no preview video URL.
            hasVideo = !UtilsCommon.isLowEndDevice(this) && !TextUtils.isEmpty(previewVideoUrl)

            val previewLargeIv = findViewById<ImageView>(R.id.preview_large)

            playerView = findViewById(R.id.videoView)
            // Without video the player view stays in the layout but is invisible.
            if (!hasVideo && playerView != null) {
                playerView!!.visibility = View.INVISIBLE
            }
            if (hasVideo && playerView != null && previewLargeIv != null) {
                playerView!!.apply {
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                }

                // The proxy URL is preferred, and the direct URL is used when the proxy gives an
                // empty one.
                val resultHttpsPreviewUrl = VideoProxy.getProxyUrl(this, previewVideoUrl)
                val url = Utils.parseUri(
                        if (TextUtils.isEmpty(resultHttpsPreviewUrl)) previewVideoUrl else resultHttpsPreviewUrl
                )

                // The player manager gets the activity lifecycle and starts at the shared volume.
                // Its listener shows the still preview image only while the player reports the
                // preview as visible.
                videoPlayerManager = VideoPlayerManager(
                        this.lifecycle,
                        this,
                        playerView,
                        url,
                        getSoundVolume(),
                        object : SimplePlayerEventsListener() {
                            override fun onPreviewVisibilityChanged(visible: Boolean) {
                                if (UtilsCommon.isDead(this@NewPhotoChooserActivity)) {
                                    return
                                }
                                previewLargeIv.visibility =
                                    if (visible) View.VISIBLE else View.GONE
                            }
                        }
                )
            }

            // The default side size from resources is used as-is by the plain preview layout; the
            // original layout replaces it below.
            var previewSize = resources.getDimensionPixelSize(R.dimen.photo_chooser_preview_side_size).toFloat()
            val resultAspect = Utils.fixAspect(template.resultAspect)
            val originAspect = Utils.fixAspect(template.originalAspect)

            if (mWithOriginalLayout) {
                val layout = collapsingToolbarLayout as CollapsingCompositionLayout
                val dm = resources.displayMetrics
                val screenWidth = dm.widthPixels
                val screenHeight = dm.heightPixels

                val statBarHeight = resources.getDimensionPixelOffset(R.dimen.status_bar_height)
                val topHeight = resources.getDimensionPixelOffset(R.dimen.toolbar_height) + statBarHeight
                val spaceHeight = resources.getDimensionPixelOffset(R.dimen.photo_chooser_tabs_height)

                val marginTopBottom = 0

                // 176 dp of extra room is reserved when the current mode lacks permission.
                val bugHeight = if (hasPermissions()) 0 else UtilsCommon.dpToPx(176)

                // Height taken by everything except the images: tabs, toolbar plus status bar, the
                // permission room, and the selected-preview row for multi templates.
                val selector = (spaceHeight
                        + topHeight
                        + marginTopBottom
                        + bugHeight
                        + if (template.isMultiTemplate())
                    resources.getDimensionPixelOffset(R.dimen.selected_preview_container_side_size)
                else
                    0
                        )

                // The bottom action panel takes room only for compositions when comments are
                // allowed.
                val bottomPanelHeight = if (Settings.isAllowComments(this) && isComposition)
                    resources.getDimensionPixelOffset(R.dimen.photo_chooser_collapsing_mix_actions_height)
                else
                    0
                layout.setBottomPanelHeight(bottomPanelHeight)

                val dividerWidth = layout.dividerWidth
                val width = screenWidth.toFloat()
                // Height at which the original and result images, side by side, fill the width.
                // For example, a 1080 px width, an 8 px divider and two aspects of 1 give (1080 -
                // 4) / 2 = 538.
                val nonSelector = ((width - dividerWidth / 2f) / (originAspect + resultAspect)).toInt()
                // Despite its name this is a height: the width divided by the larger of the result
                // aspect and width over the room left. For example, portrait, width 1080, height
                // 2340, selector 400: 1080 / 1940 is about 0.56, the max with aspect 1 is 1, so
                // 1080.
                val previewAspect = width / max(
                        resultAspect,
                        width / min(
                                if (landscape) nonSelector + selector else Int.MAX_VALUE,
                                screenHeight - selector
                        )
                )

                // Camera mode always uses the side-by-side height plus the panel, e.g. 538 + 120 =
                // 658.
                previewSize = if (startCamera) {
                    (nonSelector + bottomPanelHeight).toFloat()
                } else {
                    val resultMaxHeight = nonSelector.toFloat()
                    val mixMaxHeight = nonSelector + bottomPanelHeight
                    // A height that falls between the image-only and image-plus-panel heights
                    // snaps down to the image-only one. For example, with 538 and 658, a value of
                    // 600 becomes 538, while 1080 is kept.
                    if (previewAspect > resultMaxHeight && previewAspect < mixMaxHeight) {
                        resultMaxHeight
                    } else {
                        previewAspect
                    }
                }
            }

            // Truncated to whole pixels for all later layout and Glide sizes.
            previewSideSize = previewSize.toInt()

            val previewLargeFrame = findViewById<View>(R.id.preview_large_frame)
            val previewOriginalFrame = findViewById<View>(R.id.preview_original_frame)
            val previewOverlayButton = findViewById<CardView>(R.id.preview_overlay_button)
            val previewOverlayButtonIv = previewOverlayButton.getChildAt(0) as ImageView
            // Switches between the large preview frame and the small overlay card; landscape
            // starts with the card shown.
            val switcher = ViewVisibilitySwitcher(previewLargeFrame, previewOverlayButton)
            overlaySwitcher = switcher
            if (landscape) switcher.setFirstVisible(false)

            // The shared element name goes on whichever view is visible first, keyed by the
            // template id.
            Utils.setSharedElementName(
                    if (landscape) previewOverlayButtonIv else previewLargeFrame,
                    template.id
            )

            val topBadges = previewLargeFrame.findViewById<View>(R.id.collapsing_top_badges_container)
            // When the badges ask for landscape collapsing, a list of collapsing views is built
            // and handed to the offset listener.
            val landscapeCollapse = Utils.setupBadges(topBadges, template, true)
            val collapsingViews: ArrayList<CollapsingView>? =
                    if (landscapeCollapse) ArrayList() else null

            if (mWithOriginalLayout) {
                val layout = collapsingToolbarLayout as CollapsingCompositionLayout
                if (landscapeCollapse) collapsingViews!!.add(
                        CollapsingView(
                                topBadges,
                                Gravity.TOP or Gravity.LEFT
                        )
                )

                val bottomBadges = findViewById<View>(R.id.collapsing_bottom_badges_container)
                // The bottom badge panel is used only when comments are allowed; otherwise these
                // views stay unbound unless the toolbar menu binds its own.
                if (Settings.isAllowComments(this) && bottomBadges != null) {
                    repostButton = bottomBadges.findViewById<View>(R.id.btn_repost) as AppCompatTextView?
                    commentButton = bottomBadges.findViewById<View>(R.id.btn_comment) as AppCompatTextView?
                    likeButton = bottomBadges.findViewById<View>(R.id.btn_like) as AppCompatCheckedTextView?

                    val sound =
                            bottomBadges.findViewById<View>(R.id.btn_sound_control) as CheckableImageView
                    // The sound button appears only with template audio and an active video
                    // player, and starts checked from the shared flag.
                    if (template.hasSound() && hasVideo && playerView != null) {
                        sound.visibility = View.VISIBLE
                        sound.isChecked = soundOn
                        sound.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                if (UtilsCommon.isDead(this@NewPhotoChooserActivity) ||
                                        videoPlayerManager == null) {
                                    return
                                }
                                // Flips the shared flag, applies the new volume to this player and
                                // mirrors it on the button.
                                val enabled = toggleSound()
                                videoPlayerManager!!.setVolume(getSoundVolume())
                                sound.isChecked = enabled

                                val behavior =
                                        (appBarLayout!!.layoutParams as CoordinatorLayout.LayoutParams).behavior
                                // Only a CustomBehavior can report expanded; any other behavior is
                                // logged as collapsed.
                                val state = if (behavior is CustomBehavior && behavior.isExpanded())
                                    "expanded"
                                else
                                    "collapsed"
                                AnalyticsEvent.soundToggled(
                                    this@NewPhotoChooserActivity,
                                    template.getAnalyticId(),
                                    enabled,
                                    state
                                )
                            }
                        })
                    }

                    val panel = bottomBadges.findViewById<View>(R.id.collapsing_bottom_badge_panel)
                    // For plain templates the panel is hidden, yet the combo transformer is still
                    // built with it.
                    if (!isComposition) {
                        panel.visibility = View.GONE
                    }
                    comboActionPanel = ComboActionPanelTransformer(
                            panel,
                            repostButton,
                            commentButton,
                            likeButton,
                            sound
                    )

                    bottomBadges.visibility = View.VISIBLE
                }

                repostButton?.setOnClickListener(actionClickListener)
                commentButton?.setOnClickListener(actionClickListener)
                likeButton?.setOnClickListener(actionClickListener)

                // The intro animation flag is set only for a fresh start in portrait.
                layout.setImages(
                        overlaySwitcher,
                        previewLargeFrame,
                        previewOriginalFrame,
                        collapsingViews,
                        previewSize,
                        resultAspect,
                        originAspect,
                        savedInstanceState == null && !landscape,
                        comboActionPanel
                )
            } else {
                val layout = collapsingToolbarLayout as CollapsingImageLayout
                // The plain layout uses the result aspect for compositions and a square (1)
                // otherwise.
                layout.setImage(
                        overlaySwitcher,
                        previewLargeFrame,
                        previewSize,
                        if (template is CompositionModel) template.resultAspect else 1f
                )
            }

            // The app bar is collapsed without animation only in landscape; in portrait this stays
            // null.
            val appBarLayout: AppBarLayout? = if (landscape) this.appBarLayout else null
            val layoutParams = collapsingToolbarLayout!!.layoutParams
            // The collapsing height is the toolbar plus the preview, e.g. 168 + 1080 = 1248 px. It
            // is applied only when it differs and the toolbar height is known.
            if (layoutParams != null && toolbarHeight != 0) {
                val toolbarHeightView = max(0, toolbarHeight)
                val actionToolbarHeightView = 0
                val panelHeight = 0
                val height = toolbarHeightView + previewSideSize +
                        actionToolbarHeightView + panelHeight
                if (layoutParams.height != height) {
                    layoutParams.height = height
                    collapsingToolbarLayout!!.layoutParams = layoutParams
                }
                appBarLayout?.setExpanded(false, false)
            }

            // In landscape with the original layout, the large frame starts invisible so the
            // overlay card takes its place.
            if (landscape && mWithOriginalLayout) {
                previewLargeFrame.visibility = View.INVISIBLE
            }

            val previewUrl = template.getPreviewUrl(this)
            val previewUri = Utils.parseUri(previewUrl)
            // A GIF extension in the URL selects the GifDrawable request; everything else loads as
            // a bitmap.
            val isGif = Utils.isGif(
                    MimeTypeMap.getFileExtensionFromUrl(
                            previewUrl
                    )
            )
            val previewLargeStub = findViewById<View>(R.id.preview_large_stub)
            val previewLargeProgress =
                    findViewById<View>(R.id.preview_loading_progressbar)
            Utils.tintProgressBar(previewLargeProgress as ProgressBar)
            val topBadgesContainer =
                    previewOverlayButton.findViewById<View>(R.id.top_badges_container)
            if (isGif) {
                Glide.with(this)
                        .`as`(GifDrawable::class.java)
                        .load(previewUri)
                        .dontTransform()
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .override(DisplayDimension.displayWidth, previewSideSize)
                        .listener(object : RequestListener<GifDrawable> {
                            // On failure the stub replaces the spinner. Badges show in both
                            // outcomes, and returning false lets Glide carry on with its usual
                            // target handling.
                            override fun onLoadFailed(
                                    e: GlideException?,
                                    model: Any?,
                                    target: Target<GifDrawable>?,
                                    isFirstResource: Boolean
                            ): Boolean {
                                if (!UtilsCommon.isDead(this@NewPhotoChooserActivity)) {
                                    previewLargeStub.visibility = View.VISIBLE
                                    previewLargeProgress.visibility = View.GONE
                                    topBadges.visibility = View.VISIBLE
                                }
                                return false
                            }

                            override fun onResourceReady(
                                    resource: GifDrawable?,
                                    model: Any?,
                                    target: Target<GifDrawable>?,
                                    dataSource: DataSource?,
                                    isFirstResource: Boolean
                            ): Boolean {
                                if (!UtilsCommon.isDead(this@NewPhotoChooserActivity)) {
                                    // The frame's background placeholder is dropped once real
                                    // pixels arrive.
                                    previewLargeFrame.background = null
                                    previewLargeStub.visibility = View.GONE
                                    previewLargeProgress.visibility = View.GONE
                                    topBadges.visibility = View.VISIBLE
                                }
                                return false
                            }
                        })
                        .into(previewLargeIv)
            } else {
                GlideUtils.loadUri(Glide.with(this), previewUri)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .dontAnimate()
                        .dontTransform()
                        .override(DisplayDimension.displayWidth, previewSideSize)
                        .listener(object : RequestListener<Bitmap> {
                            override fun onResourceReady(
                                    resource: Bitmap?,
                                    model: Any?,
                                    target: Target<Bitmap>?,
                                    dataSource: DataSource?,
                                    isFirstResource: Boolean
                            ): Boolean {
                                if (!UtilsCommon.isDead(this@NewPhotoChooserActivity)) {
                                    previewLargeStub.visibility = View.GONE
                                    previewLargeProgress.visibility = View.GONE
                                    topBadges.visibility = View.VISIBLE
                                }
                                return false
                            }

                            override fun onLoadFailed(
                                    e: GlideException?,
                                    model: Any?,
                                    target: Target<Bitmap>?,
                                    isFirstResource: Boolean
                            ): Boolean {
                                if (!UtilsCommon.isDead(this@NewPhotoChooserActivity)) {
                                    previewLargeStub.visibility = View.VISIBLE
                                    previewLargeProgress.visibility = View.GONE
                                    topBadges.visibility = View.VISIBLE
                                }
                                return false
                            }
                        })
                        .into(previewLargeIv)
            }

            if (landscapeCollapse) collapsingViews!!.add(
                    CollapsingView(
                            topBadgesContainer,
                            Gravity.TOP or Gravity.LEFT
                    )
            )

            Utils.setupBadges(topBadgesContainer, template, false)

            // The overlay card is made square at the size the image fragment computes, and the
            // same size goes to the offset listener.
            val previewOverlaySize =
                    PhotoChooserImageFragment.getOverlaySize(previewOverlayButton)
            val previewOverlayLp = previewOverlayButton.layoutParams
            if (previewOverlayLp != null && (previewOverlaySize > 0 && previewOverlayLp.width != previewOverlaySize || previewOverlayLp.height != previewOverlaySize)) {
                previewOverlayLp.height = previewOverlaySize
                previewOverlayLp.width = previewOverlaySize
                previewOverlayButton.layoutParams = previewOverlayLp
            }

            // Shared with the offset listener as stubImage; it holds true while the overlay shows
            // the error stub instead of the preview.
            val previewOverlayIvStub = AtomicBoolean(false)
            // The small overlay copy of the preview falls back to ic_image_stub on error.
            GlideUtils.loadUri(Glide.with(this), previewUri)
                    .error(R.drawable.ic_image_stub)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .dontAnimate()
                    .dontTransform()
                    .override(DisplayDimension.displayWidth, previewSideSize)
                    .listener(object : RequestListener<Bitmap> {
                        override fun onResourceReady(
                                resource: Bitmap?,
                                model: Any?,
                                target: Target<Bitmap>?,
                                dataSource: DataSource?,
                                isFirstResource: Boolean
                        ): Boolean {
                            previewOverlayIvStub.set(false)
                            return false
                        }

                        override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Bitmap>?,
                                isFirstResource: Boolean
                        ): Boolean {
                            previewOverlayIvStub.set(true)
                            return false
                        }
                    })
                    .into(previewOverlayButtonIv)

            // Tapping the overlay scrolls the list to the top and then tries to reopen the header.
            // This is skipped without permission, and skipped with a CustomBehavior unless it is
            // fully collapsed.
            previewOverlayButton.setOnClickListener {
                if (UtilsCommon.isDead(this)) return@setOnClickListener
                val photoChooser = getPagerFragment()?.getPhotoChooser()
                photoChooser?.scrollToTop()

                val appBar = this.appBarLayout
                if (appBar == null || mNoPermissions) return@setOnClickListener

                val behavior = (appBar.layoutParams as CoordinatorLayout.LayoutParams).behavior
                val isCustom = behavior is CustomBehavior
                if (behavior is CustomBehavior && !behavior.isCollapsed(this.appBarLayout)) return@setOnClickListener

                // Stopping the nested scroll first halts any fling before the header moves.
                if (behavior != null) {
                    behavior.onStopNestedScroll(
                            coordinatorLayout!!,
                            this.appBarLayout!!,
                            this.appBarLayout!!,
                            0
                    )
                }

                // With the original layout and a non-zero middle position the header goes to the
                // middle; otherwise it expands fully.
                if (mWithOriginalLayout && isCustom) {
                    val customBehavior = behavior as CustomBehavior
                    if (customBehavior.getMiddlePosition() != 0) {
                        customBehavior.goMiddlePosition(coordinatorLayout!!, this.appBarLayout!!)
                        return@setOnClickListener
                    }
                }
                expandAppBar()
            }

            // Wires the collapsing header views into one offset listener. Correction is turned off
            // in camera mode, and setInCamera changes it later.
            val listener = PhotoChooserOverlayOffsetChangedListener(
                    this,
                    template.isMultiTemplate()
            )
            offsetListener = listener
            listener.enableCorrection = !mInCamera
            listener.topToolbarSideSize = previewOverlaySize
            listener.stubImage = previewOverlayIvStub
            listener.cardView = previewOverlayButton
            listener.ivOverlay = previewOverlayButtonIv
            listener.frameLayout = previewLargeFrame
            listener.collapsingViews = collapsingViews
            listener.appBarLayout = this.appBarLayout
            listener.coordinatorLayout = coordinatorLayout
            listener.collapsingToolbarLayout = collapsingToolbarLayout
            listener.actionToolbarSideSize = previewSideSize
            listener.skipNotifyStatic = false
            listener.toolbarHeight = toolbarHeight
            listener.barOffset = 0
            listener.offsetChangedListener = offsetChangedListener
            listener.switcher = overlaySwitcher
            // Reacts to collapsed or expanded states: the category row turns off when collapsed,
            // and in camera mode the camera preview's overlay and mode follow the header.
            listener.onStateChangeListener = object : PhotoChooserOverlayOffsetChangedListener.OnStateChangeListener {
                var collapseClosed = false

                override fun onStateChange(state: PhotoChooserOverlayOffsetChangedListener.State) {
                    if (UtilsCommon.isDead(this@NewPhotoChooserActivity)) return

                    val collapsed = state == PhotoChooserOverlayOffsetChangedListener.State.COLLAPSED
                    categoryContainer?.isEnabled = !collapsed
                    if (!mInCamera) return

                    val cameraPreview =
                            supportFragmentManager.findFragmentByTag(PhotoChooserCameraPreviewFragment.TAG)
                    if (cameraPreview is PhotoChooserCameraPreviewFragment
                            && !UtilsCommon.isDead(cameraPreview)) {
                        val lastCollapsed = cameraPreview.collapsed
                        // The last state is stored on the fragment, so the 200 ms fade runs only
                        // on a change; null means no state has been seen yet.
                        if (lastCollapsed == null || lastCollapsed != collapsed) {
                            cameraPreview.collapsed = collapsed
                            cameraPreview.overlayView.clearAnimation()
                            if (collapsed) {
                                cameraPreview.overlayView.alpha = 0f
                                cameraPreview.overlayView.visibility = View.VISIBLE
                                cameraPreview.overlayView.animate().alpha(1f).setDuration(200L)
                                        .setListener(null).start()
                            } else {
                                // The fade-out hands the fragment to a hide listener that runs
                                // when the animation ends.
                                cameraPreview.overlayView.animate().alpha(0f).setDuration(200L)
                                        .setListener(PhotoChooserCameraPreviewFragmentHideListener(cameraPreview))
                                        .start()
                            }
                        }

                        val expanded = state == PhotoChooserOverlayOffsetChangedListener.State.EXPANDED
                        val lastExpanded = cameraPreview.expanded
                        // Expanding shows mode-switcher child 1 and uses the fragment's
                        // expandedRatio; any other state shows child 0 with a ratio of 1.
                        if (lastExpanded == null || lastExpanded != expanded) {
                            cameraPreview.expanded = expanded
                            val cameraFragment = cameraPreview.getCameraFragment()
                            if (cameraFragment != null) {
                                if (!UtilsCommon.isDead(cameraFragment)) {
                                    val modeSwitcher = cameraFragment.modeSwitcher
                                    if (modeSwitcher != null) {
                                        modeSwitcher.displayedChild = if (expanded) 1 else 0
                                    }
                                }
                                val ratio = if (expanded) cameraPreview.expandedRatio else 1f
                                if (!UtilsCommon.isDead(cameraFragment)) {
                                    UtilsCommon.invalidateLayout(cameraFragment.previewLayout)
                                    cameraFragment.previewLayout!!.setRatio(ratio)
                                }
                            }
                        }
                    }

                    if (collapseClosed != collapsed) {
                        collapseClosed = collapsed
                    }
                }
            }
            this.appBarLayout!!.addOnOffsetChangedListener(listener)

            // Tapping the result or original image in camera mode collapses the header. Otherwise
            // an expanded header goes to the middle and any other state expands. Nothing happens
            // without permission or without a CustomBehavior.
            if (mWithOriginalLayout) {
                val originClick = View.OnClickListener {
                    if (UtilsCommon.isDead(this)) return@OnClickListener

                    val behavior =
                            (this.appBarLayout!!.layoutParams as CoordinatorLayout.LayoutParams).behavior
                    if (behavior is CustomBehavior && !mNoPermissions) {
                        if (mInCamera) {
                            collapseAppBar()
                        } else {
                            if (behavior.isExpanded()) {
                                behavior.goMiddlePosition(coordinatorLayout!!, this.appBarLayout!!)
                            } else {
                                expandAppBar()
                            }
                        }
                    }
                }
                previewLargeIv.setOnClickListener(originClick)
                if (hasVideo) {
                    val player = playerView
                    if (player != null) {
                        // The player's content frame covers the image, so it gets the same click
                        // handler.
                        val exoContentFrame =
                                player.findViewById<View>(com.google.android.exoplayer2.ui.R.id.exo_content_frame)
                        exoContentFrame?.setOnClickListener(originClick)
                    }
                }

                val previewUrlOriginal =
                        Utils.parseUri(template.originalUrl)
                val previewOriginal = findViewById<ImageView>(R.id.preview_original)
                val previewOriginalStub = findViewById<View>(R.id.preview_original_stub)
                val previewOriginalProgress =
                        findViewById<View>(R.id.preview_original_loading_progressbar)
                Utils.tintProgressBar(previewOriginalProgress as ProgressBar)
                // The original image loads at a square previewSideSize, with a surface-colour
                // placeholder until it arrives.
                GlideUtils.loadUri(Glide.with(this), previewUrlOriginal)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .dontAnimate()
                        .dontTransform()
                        .override(previewSideSize)
                        .placeholder(ColorDrawable(MaterialColors.getColor(previewOriginal, R.attr.colorSurfaceVariant)))
                        .listener(object : RequestListener<Bitmap> {
                            override fun onLoadFailed(
                                    e: GlideException?,
                                    model: Any?,
                                    target: Target<Bitmap>?,
                                    isFirstResource: Boolean
                            ): Boolean {
                                if (!UtilsCommon.isDead(this@NewPhotoChooserActivity)) {
                                    previewOriginalProgress.visibility = View.GONE
                                    previewOriginalStub.visibility = View.VISIBLE
                                }
                                return false
                            }

                            override fun onResourceReady(
                                    resource: Bitmap?,
                                    model: Any?,
                                    target: Target<Bitmap>?,
                                    dataSource: DataSource?,
                                    isFirstResource: Boolean
                            ): Boolean {
                                if (!UtilsCommon.isDead(this@NewPhotoChooserActivity)) {
                                    previewOriginalFrame.background = null
                                    previewOriginalProgress.visibility = View.GONE
                                    previewOriginalStub.visibility = View.GONE
                                }
                                return false
                            }
                        })
                        .into(previewOriginal)
                // Only in portrait: a fresh start waits 1.5 s before the preview runnable, while a
                // recreation posts it for the next frame.
                if (!landscape) {
                    if (savedInstanceState == null) {
                        this.appBarLayout!!.postDelayed(
                                DelayedPreviewRunnable(
                                        this
                                ), 1500L)
                    } else {
                        this.appBarLayout!!.post(PostedPreviewRunnable(this))
                    }
                }
            }
        } else {
            findViewById<View>(R.id.preview_overlay_button).visibility = View.GONE
        }

        // Lazy init applies only to a fresh start that asked for it and has the preview. A
        // 3-second fallback is posted, and the shared element transition or first layout usually
        // calls initPhotoChooser sooner, which removes the fallback.
        if (savedInstanceState == null && intent.getBooleanExtra(
                        "lazy_init_photo_chooser",
                        false
                ) && mWithPreviewLayout
        ) {
            val runnable = NewPhotoChooserActivityLazyInitRunnable(this)
            lazyInitRunnable = runnable
            appBarLayout!!.postDelayed(runnable, 3000L)

            if (Utils.useTransitions(this)) {
                val transition =
                        window?.sharedElementEnterTransition
                if (transition != null) {
                    transition.addListener(
                            NewPhotoChooserActivityTransitionListener(
                                    this
                            )
                    )
                } else {
                    // With no enter transition there is nothing to wait for, so initialisation
                    // runs at once.
                    initPhotoChooser()
                }
            } else {
                val layout = appBarLayout
                if (layout != null) {
                    val vto = layout.viewTreeObserver
                    if (vto != null && vto.isAlive) {
                        vto.addOnGlobalLayoutListener(NewPhotoChooserActivityLayoutListener(this, vto))
                    } else {
                        initPhotoChooser()
                    }
                } else {
                    initPhotoChooser()
                }
            }
        } else {
            initPhotoChooser()
        }

        // The star tutorial is for non-owner compositions on a fresh start in gallery mode, when
        // social features are on and shouldShowOnce allows it.
        if (template is CompositionModel && !template.meOwner && null == savedInstanceState && !mInCamera) {
            if (Utils.isSocialEnabled(this) && Utils.shouldShowOnce(this, "photo_chooser_star_tutorial")) {
                coordinatorLayout!!.postDelayed(object : Runnable {
                    override fun run() {
                        // The 2-second delay means the state is checked again: the activity may be
                        // dead or launching, or a popup may already exist.
                        if (UtilsCommon.isDead(this@NewPhotoChooserActivity) || isActivityStarting()) {
                            return
                        }
                        if (starTutorialPopup != null) {
                            return
                        }
                        val current = this@NewPhotoChooserActivity.template
                        if (current is CompositionModel && !current.meOwner) {
                            val layout = PhotoChooserStarTutorialLayout(this@NewPhotoChooserActivity)
                            val anchor: View = coordinatorLayout!!
                            // Full width (-1) and as tall as the coordinator; focusable so it
                            // takes touches.
                            val popup = PopupWindow(layout, -1, anchor.height, true)
                            popup.setBackgroundDrawable(BitmapDrawable())
                            popup.animationStyle = R.style.help_left_animation
                            val showRunnable = ShowPopupRunnable(
                                    popup,
                                    layout,
                                    anchor,
                                    "photo_chooser_star_tutorial",
                                    true
                            )
                            // Shown now if resumed; otherwise queued for onResume. It is removed
                            // first so it is never queued twice.
                            if (activityResumed) {
                                showRunnable.run()
                            } else {
                                onResumeTasks.remove(showRunnable)
                                onResumeTasks.add(showRunnable)
                            }
                            starTutorialPopup = popup
                        }
                        // The dismiss listener is attached only when a popup exists, that is right
                        // after it was created above.
                        starTutorialPopup?.setOnDismissListener(
                                NewPhotoChooserActivityPopupDismissListener(this@NewPhotoChooserActivity)
                        )
                    }
                }, 2000L)
            }
        }

        // The help button opens the neuro portrait guide, or the web tutorial when the template
        // has a tutorial URL; otherwise it is left as it is.
        if (NeuroPortraitHelper.isNeuroPortrait(template)) {
            setHelpVisible(true)
            setHelpAction(NeuroPortraitRunnable(this))
        } else if (!TextUtils.isEmpty(PhotoChooserWebTutorialDialogFragment.getTutorialUrl(template))) {
            setHelpVisible(true)
            setHelpAction(WebTutorialRunnable(this))
        }

        inflatePreviewMenu()
        updateCommentCount()
        updateRepostCount()
        updateLikes()

        // Recomputed here because setInCamera may have changed the mode during initialisation.
        mNoPermissions = !hasPermissions()
        onBackPressedListener = object : BaseActivity.OnBackPressedListener {
            override fun onBackPressed(fromFrameworkActivity: Boolean): Boolean {
                return handleBackPressed(this@NewPhotoChooserActivity)
            }
        }

        // The nations warning is shown before the web tutorial, unless the screen is returning
        // crop models. Negative closes the screen; any other button or a cancel moves on to the
        // tutorial.
        if (template.hasNationsWarning() && !hasCropModels()) {
            val nwCallback = object : NationsWarningDialogFragment.Callback {
                override fun onCancel() {
                    showWebTutorial()
                }

                override fun onButtonClick(which: Int) {
                    if (UtilsCommon.isDead(this@NewPhotoChooserActivity)) {
                        return
                    }
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        close(false)
                    } else {
                        showWebTutorial()
                    }
                }
            }
            if (savedInstanceState == null) {
                NationsWarningDialogFragment.show(
                        this,
                        template.id,
                        false,
                        nwCallback
                )
            } else {
                // On recreation the restored dialog gets a fresh callback, because the anonymous
                // callback object does not survive.
                if (!UtilsCommon.isDead(this)) {
                    val dialog = supportFragmentManager.findFragmentByTag(NationsWarningDialogFragment.TAG)
                    if (dialog is NationsWarningDialogFragment) {
                        dialog.callback = nwCallback
                    }
                }
            }
        } else {
            showWebTutorial()
        }

        // The category row is only for plain templates with the original layout; a restored model
        // is shown at once instead of being loaded again.
        if (!isComposition && mWithOriginalLayout) {
            if (null == mCategoryModel) {
                val mainCategoryId: Int? =
                        if (intent.hasExtra("force_category_id"))
                            // The -1 default is never used, since the extra's presence is checked
                            // first.
                            intent.getIntExtra("force_category_id", -1)
                        else null
                KtUtils.runLoader(
                        "getCategoryModel",
                        this,
                        CategoryLoaderFactory(this, mainCategoryId),
                        CategoryLoadCallback(this)
                )
            } else {
                showCategory()
            }
        }
    }

    override fun onDestroy() {
        // The switcher's global layout listeners are removed from observers that are still alive,
        // so they are not called after destroy.
        val switcher = overlaySwitcher
        if (switcher != null) {
            if (switcher.firstListening) {
                val observer = switcher.firstObserver
                if (observer != null && observer.isAlive) {
                    observer.removeOnGlobalLayoutListener(switcher)
                    switcher.firstListening = false
                }
            }
            if (switcher.secondListening) {
                val observer = switcher.secondObserver
                if (observer != null && observer.isAlive) {
                    observer.removeOnGlobalLayoutListener(switcher)
                    switcher.secondListening = false
                }
            }
        }
        super.onDestroy()
    }

    /**
     * Once the window's enter animation ends, the composition layout's intro runs with no extra
     * delay.
     */
    override fun onEnterAnimationComplete() {
        super.onEnterAnimationComplete()
        val layout = collapsingToolbarLayout
        if (layout != null && mWithOriginalLayout) {
            val compositionLayout = layout as CollapsingCompositionLayout
            compositionLayout.startDelay = 0L
            compositionLayout.startIntroAnimation()
        }
    }

    override fun onPause() {
        // A preload put off by onResume runs here, unless the screen is finishing.
        if (pendingAdPreload && !isFinishing) {
            preloadAds(this)
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // A composition by a blocked user closes the screen on every resume.
        if (isComposition && BlockedUserSource.isBlockedUser(this, (template as CompositionModel).userUid)) {
            finish()
            return
        }
        if (mIncreasePhotoChooserId) {
            AnalyticsDeviceInfo.incrementPhotoChooserId(this)
            mIncreasePhotoChooserId = false
        }
        // The sound button and menu icon are re-synced, since another screen may have flipped the
        // shared flag.
        if (template!!.hasSound()) {
            val view = findViewById<View>(R.id.btn_sound_control)
            if (view is CheckableImageView) {
                view.isChecked = soundOn
            }
            val menu = getToolbarMenu()
            if (menu != null) {
                val item = menu.findItem(R.id.sound_control)
                if (item != null) {
                    item.setIcon(if (soundOn) R.drawable.ic_sound_on_white else R.drawable.ic_sound_off_white)
                    Utils.tintMenuItem(item, getToolbarIconColor())
                }
            }
        }
        updatePermissionsView()
        // Ads are preloaded only outside crop-models mode. While lazy init is pending, a banner
        // runnable is posted after 10 s on low-end devices or 3 s on others, and pendingAdPreload
        // lets onPause preload sooner.
        if (!hasCropModels()) {
            val applicationContext = applicationContext
            if (lazyInitRunnable != null) {
                pendingAdPreload = true
                collapsingToolbarLayout!!.postDelayed(
                        DelayedBannerRunnable(this, applicationContext),
                        if (UtilsCommon.isLowEndDevice(applicationContext)) 10000L else 3000L
                )
            } else {
                preloadAds(applicationContext)
            }
        }
        // After a return from crop, a plain multi template in gallery mode presses the move button
        // once, 500 ms later, the first time shouldShowOnce allows it.
        if (mReturnedFromCrop && !isComposition && template!!.isMultiTemplate() && !mInCamera) {
            if (Utils.shouldShowOnce(this, "photo_chooser_multi_move_tutorial")) {
                coordinatorLayout!!.postDelayed(object : Runnable {
                    override fun run() {
                        if (!UtilsCommon.isDead(this@NewPhotoChooserActivity) && !isActivityStarting()) {
                            getPagerFragment()?.getMultiListFragment()?.moveButton?.performClick()
                        }
                    }
                }, 500L)
            }
        }
        mReturnedFromCrop = false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved explicitly because onCreate reads the template from this key on recreation.
        outState.putParcelable(TemplateModel.EXTRA, template)
    }

    override fun getContentLayout(): CoordinatorLayout? {
        return coordinatorLayout
    }

    /**
     * Moves a fully expanded CustomBehavior header to its middle position, and only with the
     * original layout and the needed permission.
     */
    fun goMiddleIfExpanded() {
        if (mWithOriginalLayout && !UtilsCommon.isDead(this)) {
            val behavior = (appBarLayout!!.layoutParams as CoordinatorLayout.LayoutParams).behavior
            if (behavior is CustomBehavior) {
                if (behavior.isExpanded() && !mNoPermissions) {
                    behavior.goMiddlePosition(coordinatorLayout!!, appBarLayout!!)
                }
            }
        }
    }

    override fun getUpIntent(): Intent? {
        // An up intent exists only when this is the task root and the screen was opened from a
        // deep link, as recorded in state or in the intent; otherwise null.
        if (isTaskRoot) {
            val fromDeepLink = mFromDeepLink
            if (fromDeepLink == null || !fromDeepLink) {
                val intent = intent
                if (intent == null || !intent.getBooleanExtra("from_deep_link", false)) {
                    return null
                }
            }
            return super.getUpIntent()
        }
        return null
    }

    /**
     * Returns true only when login had to start; after a request is sent, or for a
     * non-composition, it returns false. The model argument is the one flipped on success.
     */
    open fun toggleBookmark(logEvent: Boolean, fromActionPanel: Boolean, model: CompositionModel): Boolean {
        val current = template as? CompositionModel ?: return false

        val compositionId = current.id
        val wasMeBookmarked = current.meBookmarked

        val context = applicationContext
        val isNotLoggedIn = !UserToken.hasToken(context)

        if (logEvent) {
            if (fromActionPanel) {
                // Panel taps log the add/remove/login action with the collection event; overflow
                // taps use the favourite event. The user id is omitted when not logged in.
                val action = if (isNotLoggedIn) "login" else {
                    if (wasMeBookmarked) "remove" else "add"
                }
                AnalyticsEvent.collectionAction(
                        context,
                        "add_to_collection",
                        "photo_chooser",
                        action,
                        java.lang.Long.toString(compositionId),
                        if (isNotLoggedIn) {
                            null
                        } else {
                            Integer.toString(Profile.getUserId(context))
                        },
                        null,
                        null
                )
            } else {
                AnalyticsEvent.favouriteAction(
                        this,
                        if (isNotLoggedIn) "login" else {
                            if (wasMeBookmarked) "remove_from_favourites" else "add_to_favourites"
                        },
                        "photo_chooser_more",
                        "photo_chooser",
                        java.lang.Long.toString(compositionId),
                        if (isNotLoggedIn) {
                            null
                        } else {
                            Integer.toString(Profile.getUserId(context))
                        }
                )
            }
        }

        // Login uses the same request code as like. The fourth argument is !fromActionPanel, and
        // onActivityResult later passes !from_menu back as fromActionPanel.
        if (isNotLoggedIn) {
            val loginIntent = CompositionLoginActivity.createIntent(
                    this,
                    CompositionLoginActivity.From.Bookmark,
                    compositionId,
                    !fromActionPanel
            )
            prepareIntent(loginIntent)
            startActivityForResult(loginIntent, 51735)
            return true
        }

        val client = RestClient.getClient(context)
        // The old state picks the endpoint: bookmark if not yet bookmarked, otherwise unbookmark.
        val request = if (wasMeBookmarked) {
            client.unbookmark(compositionId)
        } else {
            client.bookmark(compositionId)
        }
        request.enqueue(object : Callback<Void> {
            override fun onFailure(call: Call<Void>, t: Throwable) {
                if (UtilsCommon.isDead(this@NewPhotoChooserActivity)) return

                ErrorHandler.handle(context, t)
            }

            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (UtilsCommon.isDead(this@NewPhotoChooserActivity)) return

                if (ErrorHandler.checkResponse(context, response)) {
                    // The model changes only after the server accepts the request, so a failure
                    // leaves the menu as it was.
                    model.meBookmarked = !wasMeBookmarked
                    val analyticsContext = applicationContext
                    val meBookmarked = model.meBookmarked
                    val userId = Profile.getUserId(context)

                    val manager = AnalyticsWrapper.getAnalyticManager(analyticsContext)
                    val eventName = if (meBookmarked) "add_to_favourites" else "remove_from_favourites"
                    val builder = EventParams.newBuilder()
                    builder.build().params.put("compositionId", java.lang.Long.toString(compositionId))
                    builder.build().params.put("user_id", Integer.toString(userId))
                    builder.putString("screenName", "photo_chooser")
                    manager.sendEvent(eventName, builder.build(), false)

                    val toastMessage = if (wasMeBookmarked) {
                        R.string.profile_collection_removed
                    } else {
                        R.string.profile_collection_saved
                    }
                    val snackbar = Snackbar.make(coordinatorLayout!!, toastMessage, Snackbar.LENGTH_SHORT)
                    // Only an add offers the action that opens the user's collections.
                    if (!wasMeBookmarked) snackbar.setAction(
                            R.string.profile_collection_show,
                            object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    if (UtilsCommon.isDead(this@NewPhotoChooserActivity)) return

                                    AnalyticsEvent.profileOpened(
                                            context,
                                            true,
                                            0,
                                            "other",
                                            null
                                    )
                                    EventBus.getDefault().post(ShowCollectionsEvent())
                                    UserProfileActivity.start(
                                            this@NewPhotoChooserActivity,
                                            this@NewPhotoChooserActivity,
                                            null,
                                            FeedFragment.FeedType.COLLECTION
                                    )
                                }
                            })
                    snackbar.show()

                    // Redraws the star items and tells the feeds that the data changed.
                    updateMenuItems()
                    FeedLoader.notifyFeedChanged(context)
                }
            }
        })
        return false
    }

    fun preloadAds(context: Context) {
        // In crop-models mode ads are never preloaded, and a pending flag stays set.
        if (hasCropModels()) {
            return
        }
        pendingAdPreload = false
        // Clears the pending flag and then preloads the result, native and interstitial ads.
        val manager = AdHelper.getAdManager(context) as AdPreloadManager
        manager.preloadResultAd()
        manager.preloadNativeAd()
        manager.preload("interstitial")
    }

    fun setInCamera(inCamera: Boolean) {
        mInCamera = inCamera
        // Without a preview, camera mode hides the collapsing header altogether.
        collapsingToolbarLayout!!.visibility =
                if (!mWithPreviewLayout && inCamera) View.GONE else View.VISIBLE
        val toolbarView = toolbar
        if (toolbarView != null) {
            val layoutParams = toolbarView.layoutParams as ViewGroup.MarginLayoutParams
            // In camera mode the toolbar gets a negative bottom margin equal to its height; it
            // returns to 0 otherwise.
            layoutParams.bottomMargin = if (inCamera) -toolbarHeight else 0
            toolbar.layoutParams = layoutParams
        }

        val listener = offsetListener
        if (listener != null) {
            listener.enableCorrection = !mInCamera
            val previousOffset = listener.verticalOffset
            // Int.MIN_VALUE marks that no offset has been seen. Otherwise the stored offset is
            // reset and fed back, so the listener recomputes with the new correction flag; e.g.
            // -300 is replayed as -300.
            if (previousOffset != Int.MIN_VALUE) {
                listener.verticalOffset = Int.MIN_VALUE
                listener.onOffsetChanged(listener.appBarLayout, previousOffset)
            }
        }

        updatePermissionsView()

        val fragmentManager = supportFragmentManager
        val previousFragment = fragmentManager.findFragmentById(R.id.photo_chooser_pager_container)

        if (inCamera) {
            // A camera fragment is created only if one is not already showing; it receives the
            // template, the crop models and the preview size.
            if (previousFragment !is PhotoChooserCameraPreviewFragment) {
                val cameraFragment = PhotoChooserCameraPreviewFragment()
                cameraFragment.client = this
                val args = Bundle()
                args.putParcelable(TemplateModel.EXTRA, template)
                args.putParcelableArray(CropNRotateModel.TAG, cropModels)
                args.putInt("previewSideSize", previewSideSize)
                cameraFragment.arguments = args
                val ft = fragmentManager.beginTransaction()
                // An existing fragment is replaced with the panel animation; an empty container
                // gets a plain add.
                if (previousFragment != null) {
                    ft.setCustomAnimations(R.anim.stckr_edit_panel_pop_enter, R.anim.stckr_edit_panel_exit)
                    ft.replace(R.id.photo_chooser_pager_container, cameraFragment,
                            PhotoChooserCameraPreviewFragment.TAG)
                } else {
                    ft.add(R.id.photo_chooser_pager_container, cameraFragment,
                            PhotoChooserCameraPreviewFragment.TAG)
                }
                ft.commit()
            } else {
                // A fragment that already exists, for example after recreation, only has its
                // client reset to this activity.
                previousFragment.client = this
            }
        } else if (previousFragment !is PhotoChooserPagerFragment) {
            val pagerFragment = PhotoChooserPagerFragment.newInstance(template, cropModels, this, true)
            val ft = fragmentManager.beginTransaction()
            if (previousFragment != null) {
                ft.setCustomAnimations(R.anim.stckr_edit_panel_pop_enter, R.anim.stckr_edit_panel_exit)
                ft.replace(R.id.photo_chooser_pager_container, pagerFragment,
                        PhotoChooserPagerFragment.TAG)
            } else {
                ft.add(R.id.photo_chooser_pager_container, pagerFragment,
                        PhotoChooserPagerFragment.TAG)
            }
            ft.commit()
        } else {
            previousFragment.client = this
        }
    }

    fun showCategory() {
        // Without the category view nothing happens; without a model the row is hidden.
        val container = categoryContainer ?: return

        if (null == mCategoryModel) {
            container.visibility = View.GONE
            return
        }

        val nameTv = container.findViewById<TextView>(R.id.category_name)
        val previewIv = categoryContainer!!.findViewById<ImageView>(R.id.category_preview)

        nameTv.text = LocalizedString.getLocalized(this, mCategoryModel!!.title)

        Glide.with(this).asBitmap()
                .load(Utils.parseUri(mCategoryModel!!.preview))
                .diskCacheStrategy(DiskCacheStrategy.DATA).dontAnimate().into(previewIv)
        // The row is shown and made clickable only after its name and preview are set.
        categoryContainer!!.visibility = View.VISIBLE
        categoryContainer!!.setOnClickListener(CategoryClickListener(this))
    }

    open fun openGallery() {
        // Leaves camera mode first, then the web tutorial gets a chance. If it is not shown, neuro
        // portrait templates open the guide banner unless it has already been shown.
        setInCamera(false)
        if (!showWebTutorial() && NeuroPortraitHelper.isNeuroPortrait(template) && !WebBannerActivity.tutorialShown) {
            val banner = Banner("ai-drawing__guide", this)
            startActivity(WebBannerActivity.createIntent(this, banner, false))
        }
    }

    fun startCrop(mutableList: List<CropNRotateModel>, compatTransitionPair: Array<out Pair<View, String>>?) {
        // Ignored while dead or while another launch is locked; when offline, only a toast is
        // shown.
        if (UtilsCommon.isDead(this) || isActivityStarting()) {
            return
        }
        if (!UtilsCommon.isOnline(this)) {
            Utils.showToast(this, R.string.no_connection, ToastType.MESSAGE)
            return
        }
        val skipCrop = hasCropModels()
        try {
            val size = mutableList.size
            val models = mutableList.toTypedArray()
            // In crop-models mode, when every chosen model is locked or already a result, they go
            // straight back to the caller; an empty list also takes this path.
            if (skipCrop && mutableList.all { it.isLockedOrResult() }) {
                val data = Intent()
                data.putExtra(CropNRotateModel.TAG, models)
                setResult(RESULT_OK, data)
                lockActivityStart()
                finish()
                return
            }
            val cropIntent =
                    CropNRotateActivity.newIntent(this, mSessionId, template, size, models)
            prepareIntent(cropIntent)
            onBeforeLeave()

            if (Utils.useTransitions(this) && !UtilsCommon.isEmpty(compatTransitionPair)) {
                val transitionBundle = Utils.makeSceneTransitionBundle(this, *compatTransitionPair!!)
                // In crop-models mode the crop screen is started for result 7684 so that
                // onActivityResult can pass its models on; otherwise it is started plainly.
                if (skipCrop) {
                    startActivityForResult(cropIntent, 7684, transitionBundle)
                } else {
                    ContextCompat.startActivity(this, cropIntent, transitionBundle)
                }
            } else {
                // Glide's memory is trimmed before a launch without transition.
                Glide.get(this).onLowMemory()
                if (skipCrop) {
                    startActivityForResult(cropIntent, 7684)
                } else {
                    startActivity(cropIntent)
                }
            }
            // Set only after the launch succeeds; an exception skips them and is logged.
            mReturnedFromCrop = true
            mIncreasePhotoChooserId = true
            lockActivityStart()
        } catch (e: Throwable) {
            Log.e(LOG_TAG, "onImageSelected", e)
        }
    }

    override fun getActionToolbar(): Toolbar? {
        return actionToolbar
    }

    /**
     * After the base class inflates the menu, its like, repost and comment action views replace
     * any bottom-panel views in the button fields, get actionClickListener and take the toolbar
     * icon colour.
     */
    override fun inflateToolbarMenu(menuId: Int) {
        super.inflateToolbarMenu(menuId)

        val color = getToolbarIconColor()
        val colorStateList = ColorStateList.valueOf(color)

        val menu = getToolbarMenu()
        if (menu != null) {
            menu.findItem(R.id.like)?.let {
                val like = it.actionView as AppCompatCheckedTextView
                likeButton = like
                like.setOnClickListener(
                        actionClickListener
                )
                like.setTextColor(color)

                // Devices that support check mark tint tint it directly; others get a wrapped,
                // tinted like drawable set as the left compound drawable.
                if (UtilsCommon.supportsCheckMarkTint()) {
                    like.checkMarkTintList = colorStateList
                    TextViewCompat.setCompoundDrawableTintList(like, colorStateList)
                } else {
                    val likeDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(this, R.drawable.ic_like))
                    likeDrawable.setTintList(colorStateList)
                    like.setCompoundDrawablesWithIntrinsicBounds(
                            likeDrawable,
                            null,
                            null,
                            null
                    )
                }
            }

            menu.findItem(R.id.repost)?.let {
                val repost = it.actionView as AppCompatTextView
                repostButton = repost
                repost.setOnClickListener(
                        actionClickListener
                )
                repost.setTextColor(color)
                TextViewCompat.setCompoundDrawableTintList(repost, colorStateList)
            }

            menu.findItem(R.id.comment)?.let {
                val comment = it.actionView as AppCompatTextView
                commentButton = comment
                comment.setOnClickListener(
                        actionClickListener
                )
                comment.setTextColor(color)
                TextViewCompat.setCompoundDrawableTintList(comment, colorStateList)
            }

            val soundItem = menu.findItem(R.id.sound_control)
            // The sound item icon follows the shared flag, but only for templates with audio.
            if (soundItem != null && template!!.hasSound()) {
                soundItem.setIcon(if (soundOn) R.drawable.ic_sound_on_white else R.drawable.ic_sound_off_white)
                Utils.tintMenuItem(soundItem, color)
            }

            val clickListener = NewPhotoChooserActivityMenuItemClickListener(this, color)
            actionToolbar?.setOnMenuItemClickListener(clickListener)

            // Visibility is set right after inflating, so the new items match the model.
            updateMenuItems()
        }
    }

    fun showWebTutorial(): Boolean {
        // Shows the tutorial only in gallery mode and while not suppressed. The dialog's result is
        // stored as the suppress flag, so a shown tutorial is not shown again.
        val result = if (!mInCamera && !mSuppressTutorial) {
            mSuppressTutorial =
                    PhotoChooserWebTutorialDialogFragment.show(this, template, dismissListener, false)
            mSuppressTutorial
        } else {
            false
        }
        if (result) {
            // Once the tutorial has been shown, the help button is hidden.
            setHelpVisible(false)
        }
        return result
    }

    fun updateCommentCount() {
        val button = commentButton
        if (template is CompositionModel && button != null) {
            button.text = Utils.formatCount(
                    applicationContext,
                    (template as CompositionModel).amountComments
            )
        }
    }

    fun updateLikes() {
        val button = likeButton
        // Writes the formatted like count and the checked state, then lets the combo panel update
        // its layout.
        if (template is CompositionModel && button != null) {
            val composition = template as CompositionModel
            val likes = Utils.formatCount(applicationContext, composition.likes)
            val meLiked = composition.meLiked
            button.text = likes
            button.isChecked = meLiked
            comboActionPanel?.update()
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun handle(event: CommentsCountChangedEvent) {
        if (UtilsCommon.isDead(this)) {
            return
        }

        // Removed from the bus before matching, so the sticky event is not delivered again even
        // when the ids differ.
        EventBus.getDefault().removeStickyEvent(event)

        val current = template
        if (current is CompositionModel && current.id == event.compositionId) {
            current.amountComments = event.count
            updateCommentCount()
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun handle(event: DescriptionChangedEvent) {
        if (UtilsCommon.isDead(this)) {
            return
        }

        EventBus.getDefault().removeStickyEvent(event)

        val current = template
        if (current is CompositionModel && current.id == event.compositionId
                && !TextUtils.equals(current.description, event.description)) {
            val oldTags = current.getDescriptionTags()
            current.setDescription(event.description)
            // The screen is recreated only when the description's tags change; a text-only edit
            // updates the model in place.
            if (!UtilsCommon.isEqual(oldTags, current.getDescriptionTags())) {
                recreate()
            }
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun handle(event: NewRepostEvent) {
        if (UtilsCommon.isDead(this)) {
            return
        }

        EventBus.getDefault().removeStickyEvent(event)

        val current = template
        // Acts only when the current composition's id is 0, setting its repost count to 0 and
        // redrawing it.
        if (current is CompositionModel && current.id == 0L) {
            current.amountChildren = 0
            updateRepostCount()
        }
    }

    override fun getExtraLayoutId(): Int {
        // 0 here: this screen uses no extra layout.
        return 0
    }
}
