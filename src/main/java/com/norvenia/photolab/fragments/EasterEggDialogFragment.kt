/*
 * Implements a debug settings dialog that loads overrides from shared preferences in onCreate,
 * builds its widgets in onCreateView, then fills them and attaches listeners in onViewCreated.
 * Radio groups and check boxes persist each change as it happens. The edit-text fields are
 * compared with their loaded values and saved only in onDestroy. Check boxes come from a companion
 * list of CheckBoxController objects that register themselves when constructed, and child index i
 * of checkBoxContainer is treated as controller i throughout. If any change is marked as needing a
 * restart, onDestroy shows a toast and posts RestartAppRunnable.
 */
package com.norvenia.photolab.fragments

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.ads.consent.ConsentStatus
import com.google.android.material.color.MaterialColors
import com.informe.halloween.R
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.activities.BaseActivity
import com.norvenia.photolab.client.RestClient
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.services.WebBannerPreloaderService
import com.norvenia.photolab.sync.SyncConfigService
import com.norvenia.photolab.utils.AdHelper
import com.norvenia.photolab.utils.GDPRChecker
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.stickers.utils.UtilsCommon
import com.norvenia.stickers.utils.toast.ToastType
import com.norvenia.stickers.utils.toast.ToastUtils
import com.waynejo.androidndkgif.GifEncoder

import java.util.Random

import unnamed.CacheDeletedCallback
import unnamed.DeleteCachedImagesAction
import unnamed.EasterEggLongClickListener
import unnamed.ForceExpireAction
import unnamed.FocusPostRunnable
import unnamed.ForceExpireCallback
import unnamed.RestartAppRunnable

/**
 * The fragment is its own listener for clicks, check boxes, radio groups and focus, so each
 * callback tells sources apart by view id or by the child index in checkBoxContainer.
 */
class EasterEggDialogFragment : BaseDialogFragment(), View.OnClickListener,
    CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener,
    View.OnFocusChangeListener {

    /**
     * Values loaded in onCreate are the baseline that onDestroy compares the edited text against
     * to decide what to write and whether to restart.
     */
    lateinit var androidId: String
    lateinit var aid: String
    lateinit var syncConfigType: SyncConfigService.ConfigType
    var webTabUrl: String? = null
    var useTestServer: Boolean = false
    var subscriptionMode: Int = 0
    var subsSku: String? = null
    var geoIpCountry: String? = null
    var gdprStatus: ConsentStatus? = null

    lateinit var androidIdEdit: EditText

    lateinit var aidEdit: EditText

    lateinit var currentConfigLabel: TextView

    lateinit var configGroup: RadioGroup

    lateinit var configTestRadio: RadioButton

    lateinit var configDevRadio: RadioButton

    lateinit var configProdRadio: RadioButton

    lateinit var compositionGroup: RadioGroup

    lateinit var compositionTestRadio: RadioButton

    lateinit var compositionProdRadio: RadioButton

    lateinit var subscriptionGroup: RadioGroup

    lateinit var subsStateGroup: RadioGroup

    lateinit var subsStateActiveRadio: RadioButton

    lateinit var subsStateCancelledRadio: RadioButton

    lateinit var subsStateInGraceRadio: RadioButton

    lateinit var subsStateOnHoldRadio: RadioButton

    lateinit var subsStatePausedRadio: RadioButton

    lateinit var subsStateExpiredRadio: RadioButton

    lateinit var subsStateLabel: TextView

    lateinit var subsSkuLabel: TextView

    lateinit var subsSkuEdit: EditText

    lateinit var geoIpCountryEdit: EditText

    lateinit var geoIpCountryCleanButton: Button

    lateinit var eventTestEdit: EditText

    lateinit var eventTestButton: Button

    lateinit var checkBoxContainer: LinearLayout

    lateinit var gdprGroup: RadioGroup

    lateinit var gdprUnknownRadio: RadioButton

    lateinit var gdprNonPersonRadio: RadioButton

    lateinit var gdprPersonRadio: RadioButton

    lateinit var webTabUrlEdit: EditText

    lateinit var webTabUrlTestButton: Button

    lateinit var webTabUrlCleanButton: Button

    lateinit var deleteImgsButton: AppCompatButton

    lateinit var crashAppButton: AppCompatButton

    lateinit var nativeCrashButton: AppCompatButton

    lateinit var expireImgsButton: AppCompatButton

    lateinit var copyStoredParamsButton: AppCompatButton

    lateinit var copyTokenButton: AppCompatButton

    lateinit var consumeInAppPurchaseButton: AppCompatButton

    lateinit var mediationTestButton: AppCompatButton

    lateinit var memoryButton: AppCompatButton

    /**
     * Snapshot of each controller's value, taken in onViewCreated, so onDestroy can tell which
     * restart-requiring boxes were toggled; it is empty until onViewCreated runs.
     */
    var checkBoxStates: BooleanArray = BooleanArray(0)

    /**
     * Set by the config and composition radio groups and by onDestroy's text comparisons; when
     * true at the end of onDestroy, a restart is scheduled.
     */
    var configChanged: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.EasterEggDialogStyle)
        val context = requireContext()
        androidId = Utils.getAndroidId(context, true)
        aid = Utils.getAid(context)
        gdprStatus = GDPRChecker.getConsentInformation(context).consentStatus
        syncConfigType = SyncConfigService.getConfigType(context)
        useTestServer = RestClient.isUseTestServer(context)
        geoIpCountry = geoIpCountryPref.getValue(context)
        subsSku = subsSkuPref.getValue(context)
        webTabUrl = webTabUrlPref.getValue(context)
        // Read directly by key rather than through forceSubscriptionPref: 0 = actual, 1 = forced
        // on, 2 = forced off, matching the mapping used in onCheckedChanged.
        subscriptionMode = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getInt("force_sbscr", 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_easter_egg, container, false)

        androidIdEdit = view.findViewById(R.id.easter_egg_et_android_id)
        aidEdit = view.findViewById(R.id.easter_egg_et_aid)

        currentConfigLabel = view.findViewById(R.id.easter_egg_tv_current_config)

        configGroup = view.findViewById(R.id.easter_egg_rg_choose_config)
        configTestRadio = view.findViewById(R.id.easter_egg_rb_config_test)
        configDevRadio = view.findViewById(R.id.easter_egg_rb_config_dev)
        configProdRadio = view.findViewById(R.id.easter_egg_rb_config_prod)

        compositionGroup = view.findViewById(R.id.easter_egg_rg_choose_composition)
        compositionTestRadio = view.findViewById(R.id.easter_egg_rb_composition_test)
        compositionProdRadio = view.findViewById(R.id.easter_egg_rb_composition_prod)

        subscriptionGroup = view.findViewById(R.id.easter_egg_rg_subscription)
        // The subscription group and its label are hidden, but they are still checked and listened
        // to in onViewCreated.
        subscriptionGroup.visibility = View.GONE
        view.findViewById<View>(R.id.easter_egg_tv_subscription).visibility = View.GONE

        subsStateGroup = view.findViewById(R.id.easter_egg_rg_subs_state)
        subsStateActiveRadio = view.findViewById(R.id.easter_egg_rb_subs_state_active)
        subsStateCancelledRadio = view.findViewById(R.id.easter_egg_rb_subs_state_cancelled)
        subsStateInGraceRadio = view.findViewById(R.id.easter_egg_rb_subs_state_in_grace)
        subsStateOnHoldRadio = view.findViewById(R.id.easter_egg_rb_subs_state_on_hold)
        subsStatePausedRadio = view.findViewById(R.id.easter_egg_rb_subs_state_paused)
        subsStateExpiredRadio = view.findViewById(R.id.easter_egg_rb_subs_state_expired)
        subsStateLabel = view.findViewById(R.id.easter_egg_tv_subs_state)

        subsSkuLabel = view.findViewById(R.id.easter_egg_tv_subs_sku)
        subsSkuEdit = view.findViewById(R.id.easter_egg_et_subs_sku)

        geoIpCountryEdit = view.findViewById(R.id.easter_egg_et_geoip_country)
        geoIpCountryCleanButton = view.findViewById(R.id.easter_egg_btn_geoip_country_clean)

        eventTestEdit = view.findViewById(R.id.easter_egg_et_event_test)
        eventTestButton = view.findViewById(R.id.easter_egg_btn_event_test)

        checkBoxContainer = view.findViewById(R.id.easter_egg_check_box_container)

        gdprGroup = view.findViewById(R.id.easter_egg_rg_choose_gdpr)
        gdprUnknownRadio = view.findViewById(R.id.easter_egg_rb_gdpr_unknown)
        gdprNonPersonRadio = view.findViewById(R.id.easter_egg_rb_gdpr_non_person)
        gdprPersonRadio = view.findViewById(R.id.easter_egg_rb_gdpr_person)

        deleteImgsButton = view.findViewById(R.id.easter_egg_btn_del_imgs)
        crashAppButton = view.findViewById(R.id.easter_egg_btn_crash_app)
        nativeCrashButton = view.findViewById(R.id.easter_egg_btn_native_crash_app)
        expireImgsButton = view.findViewById(R.id.easter_egg_btn_expire_imgs)
        copyTokenButton = view.findViewById(R.id.easter_egg_btn_copy_token)
        copyStoredParamsButton = view.findViewById(R.id.easter_egg_btn_copy_stored_params)
        consumeInAppPurchaseButton = view.findViewById(R.id.easter_egg_btn_consume_in_app_purchase)
        consumeInAppPurchaseButton.visibility = View.GONE
        mediationTestButton = view.findViewById(R.id.easter_egg_btn_mediation_test)
        memoryButton = view.findViewById(R.id.easter_egg_btn_memory)
        // Runs before listeners exist and needs only memoryButton, which is assigned on the line
        // above.
        updateMemoryInfo()

        webTabUrlEdit = view.findViewById(R.id.easter_egg_et_web_tab_url)
        webTabUrlTestButton = view.findViewById(R.id.easter_egg_btn_web_tab_url_test)
        webTabUrlCleanButton = view.findViewById(R.id.easter_egg_btn_web_tab_url_clean)

        // In the two-column layout, the GDPR group is moved beside the check boxes: top aligned
        // with the container, right edge on the parent (0 is the ConstraintLayout parent id), and
        // the old top-to-bottom and left anchors cleared with -1 (unset).
        if (resources.getBoolean(R.bool.easter_egg_two_columns)) {
            (gdprGroup.layoutParams as ConstraintLayout.LayoutParams).apply {
                topToTop = checkBoxContainer.id
                rightToRight = 0
                topToBottom = -1
                leftToLeft = -1
            }
            (webTabUrlCleanButton.layoutParams as ConstraintLayout.LayoutParams)
                .topToBottom = checkBoxContainer.id
        }

        val context = view.context
        // Adds one check box per registered controller, in list order, so child index i matches
        // checkBoxControllers[i]; the container must hold nothing else, or the index-based lookups
        // elsewhere would pick the wrong controller.
        for (checkBoxController in checkBoxControllers) {
            val resources = context.resources
            // The accent tint is resolved from a theme attribute, with black as the fallback if
            // the attribute is missing.
            val tint = ColorStateList.valueOf(
                MaterialColors.getColor(
                    context,
                    R.attr.accentTintAlias,
                    Color.BLACK
                )
            )
            val textColor = resources.getColor(R.color.easter_egg_text)
            val checkBox = AppCompatCheckBox(context)
            checkBox.text = checkBoxController.title
            // Setting isChecked here does not write preferences, because no check listener is
            // attached until onViewCreated.
            checkBox.isChecked = checkBoxController.getValue(context)
            // Padding is in pixels, not dp.
            checkBox.setPadding(0, 6, 0, 0)
            checkBox.setTextColor(textColor)
            checkBox.buttonTintList = tint
            checkBoxContainer.addView(checkBox)
        }
        return view
    }

    /**
     * Saves the edit-text fields only when they changed, then decides whether to restart; changes
     * made through radio groups and check boxes were already saved by their listeners.
     */
    override fun onDestroy() {
        val newAndroidId = androidIdEdit.text.toString().trim()
        val newAid = aidEdit.text.toString().trim()
        val newGeoIp = geoIpCountryEdit.text.toString().trim()
        val newWebTabUrl = webTabUrlEdit.text.toString().trim()
        val newSubsSku = subsSkuEdit.text.toString().trim()

        val context = requireContext()

        // The text is trimmed, so adding only spaces counts as no change; clearing the field
        // stores an empty string, not null.
        if (androidId != newAndroidId) {
            customAndroidIdPref.setValue(context, newAndroidId)
            configChanged = true
        }

        if (aid != newAid) {
            customAidPref.setValue(context, newAid)
            configChanged = true
        }

        // TextUtils.equals(null, "") is false, so the emptiness check keeps a null stored value
        // and an empty field from counting as a change; an empty field is saved as null, which
        // removes the key.
        if (!TextUtils.equals(geoIpCountry, newGeoIp)
            && (!TextUtils.isEmpty(geoIpCountry) || !TextUtils.isEmpty(newGeoIp))
        ) {
            geoIpCountryPref.setValue(context, newGeoIp.takeIf { it.isNotEmpty() })
        }

        // Uses the same null-versus-empty rule as the GeoIP country field; neither of these two
        // fields marks configChanged, so editing them never restarts the app.
        if (!TextUtils.equals(subsSku, newSubsSku)
            && (!TextUtils.isEmpty(subsSku) || !TextUtils.isEmpty(newSubsSku))
        ) {
            subsSkuPref.setValue(context, newSubsSku.takeIf { it.isNotEmpty() })
        }

        if (!TextUtils.equals(webTabUrl, newWebTabUrl)
            && (!TextUtils.isEmpty(webTabUrl) || !TextUtils.isEmpty(newWebTabUrl))
        ) {
            // Unlike the fields above, an emptied URL is stored as "" rather than null, and any
            // change triggers a restart.
            webTabUrlPref.setValue(context, newWebTabUrl)
            configChanged = true
        }

        // A toggled check box forces a restart only if its controller has restartsApp set; for
        // example, toggling "Test advertisement" restarts the app, but toggling "Without camera"
        // does not.
        configChanged = configChanged or checkBoxControllers.indices.any { i ->
            val checkBoxController = checkBoxControllers[i]

            if (checkBoxController.restartsApp) {
                val checkBox = checkBoxContainer.getChildAt(i) as CheckBox
                return@any checkBox.isChecked != checkBoxStates[i]
            } else {
                return@any false
            }
        }

        if (configChanged) {
            showToast(context, "Application will now restart")
            // The 800 ms delay gives the toast time to appear before RestartAppRunnable runs.
            Handler().postDelayed(RestartAppRunnable(), 800)
        }

        super.onDestroy();
    }

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        // Callbacks can arrive after the fragment is gone; isDead makes every handler here a no-op
        // in that case.
        if (UtilsCommon.isDead(this)) return

        when (v.id) {
            R.id.easter_egg_et_android_id -> if (hasFocus) {
                androidIdEdit.post(FocusPostRunnable(this, androidIdEdit, 1))
            }
            R.id.easter_egg_et_aid -> if (hasFocus) {
                aidEdit.post(FocusPostRunnable(this, aidEdit, 1))
            }
        }
    }

    /**
     * Shows available and total system memory as, for example, "1.2 GB(3.8 GB)" on the memory
     * button; it is called at view creation and after each bitmap allocation.
     */
    fun updateMemoryInfo() {
        val context = requireContext()
        val activityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo().also {
            activityManager.getMemoryInfo(it)
        }
        val available = Formatter.formatShortFileSize(context, memoryInfo.availMem)
        val total = Formatter.formatShortFileSize(context, memoryInfo.totalMem)
        @Suppress("UNUSED_VARIABLE")
        val threshold = Formatter.formatShortFileSize(context, memoryInfo.threshold)

        memoryButton.text = "$available($total)"
    }

    /**
     * Mode 0 hides the state and SKU controls; mode 1 shows only active, cancelled and in-grace
     * and selects active; mode 2 shows only on hold, paused and expired and selects expired.
     */
    fun updateSubscriptionVisibility(forceSubscription: Int) {
        subsStateGroup.visibility = if (forceSubscription == 0) View.GONE else View.VISIBLE
        subsStateLabel.visibility = if (forceSubscription == 0) View.GONE else View.VISIBLE

        subsSkuLabel.visibility = if (forceSubscription == 0) View.GONE else View.VISIBLE
        subsSkuEdit.visibility = if (forceSubscription == 0) View.GONE else View.VISIBLE

        if (forceSubscription != 0) {
            subsStateActiveRadio.visibility = if (forceSubscription == 1) View.VISIBLE else View.GONE
            subsStateCancelledRadio.visibility = if (forceSubscription == 1) View.VISIBLE else View.GONE
            subsStateInGraceRadio.visibility = if (forceSubscription == 1) View.VISIBLE else View.GONE

            subsStateOnHoldRadio.visibility = if (forceSubscription == 2) View.VISIBLE else View.GONE
            subsStatePausedRadio.visibility = if (forceSubscription == 2) View.VISIBLE else View.GONE
            subsStateExpiredRadio.visibility = if (forceSubscription == 2) View.VISIBLE else View.GONE

            // When this changes the selection after the listener is attached, onCheckedChanged
            // stores the new state, so switching to mode 1 also saves "active".
            subsStateGroup.check(if (forceSubscription == 1) R.id.easter_egg_rb_subs_state_active else R.id.easter_egg_rb_subs_state_expired)
        }
    }

    /**
     * Every widget is filled before any listener is attached, so these programmatic checks do not
     * write preferences or set configChanged.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = view.context

        androidIdEdit.setText(androidId)
        aidEdit.setText(aid)

        currentConfigLabel.text = SyncConfigService.getConfigInfo(context)

        // The ordinal mapping expects PROD, DEV and TEST to be ordinals 0, 1 and 2, which matches
        // the constants that onCheckedChanged stores for the same radios.
        when (syncConfigType.ordinal) {
            0 -> configProdRadio.isChecked = true
            1 -> configDevRadio.isChecked = true
            2 -> configTestRadio.isChecked = true
        }

        if (useTestServer) {
            compositionTestRadio.isChecked = true
        } else {
            compositionProdRadio.isChecked = true
        }

        subscriptionGroup.check(when (subscriptionMode) {
            1 -> R.id.easter_egg_rb_subscription_on
            2 -> R.id.easter_egg_rb_subscription_off
            else -> R.id.easter_egg_rb_subscription_actual
        })
        // At this point the state group has no listener, so the default choice made here is
        // replaced by the stored state on the next lines.
        updateSubscriptionVisibility(subscriptionMode)

        val subsState = subsStatePref.getValue(context)

        // A stored state selects its radio; with no recognised state, forced-off mode shows
        // expired and any other mode shows active.
        subsStateGroup.check(when {
            subsState == "active" -> R.id.easter_egg_rb_subs_state_active
            subsState == "cancelled" -> R.id.easter_egg_rb_subs_state_cancelled
            subsState == "in_grace" -> R.id.easter_egg_rb_subs_state_in_grace
            subsState == "on_hold" -> R.id.easter_egg_rb_subs_state_on_hold
            subsState == "paused" -> R.id.easter_egg_rb_subs_state_paused
            subsState == "expired" -> R.id.easter_egg_rb_subs_state_expired
            subscriptionMode == 2 -> R.id.easter_egg_rb_subs_state_expired
            else -> R.id.easter_egg_rb_subs_state_active
        })

        subsSkuEdit.setText(subsSku ?: "")

        geoIpCountryEdit.setText(geoIpCountry)
        // The hint shows the country from synced config, so an empty field tells the user which
        // value applies without an override.
        geoIpCountryEdit.setHint(SyncConfigService.getGeoipCountry(context))

        // Any other status, including null, leaves no GDPR radio checked.
        when (gdprStatus) {
            ConsentStatus.UNKNOWN -> gdprUnknownRadio.isChecked = true
            ConsentStatus.NON_PERSONALIZED -> gdprNonPersonRadio.isChecked = true
            ConsentStatus.PERSONALIZED -> gdprPersonRadio.isChecked = true
            else -> {
            }
        }

        webTabUrlEdit.setText(webTabUrl)

        // Values are read again rather than from the boxes because this is the baseline for
        // onDestroy's restart check.
        checkBoxStates = BooleanArray(checkBoxControllers.size)

        var i = checkBoxStates.size
        while (--i >= 0) {
            val checkBoxController = checkBoxControllers[i]
            val value = checkBoxController.getValue(context)
            checkBoxStates[i] = value
            val checkBox = checkBoxContainer.getChildAt(i) as CheckBox
            checkBox.isChecked = value
        }

        androidIdEdit.onFocusChangeListener = this
        aidEdit.onFocusChangeListener = this
        configGroup.setOnCheckedChangeListener(this)
        compositionGroup.setOnCheckedChangeListener(this)
        subscriptionGroup.setOnCheckedChangeListener(this)
        subsStateGroup.setOnCheckedChangeListener(this)
        geoIpCountryCleanButton.setOnClickListener(this)
        eventTestButton.setOnClickListener(this)
        gdprGroup.setOnCheckedChangeListener(this)
        copyTokenButton.setOnClickListener(this)
        copyStoredParamsButton.setOnClickListener(this)
        deleteImgsButton.setOnClickListener(this)
        expireImgsButton.setOnClickListener(this)
        crashAppButton.setOnClickListener(this)
        nativeCrashButton.setOnClickListener(this)
        consumeInAppPurchaseButton.setOnClickListener(this)
        mediationTestButton.setOnClickListener(this)
        webTabUrlTestButton.setOnClickListener(this)
        webTabUrlCleanButton.setOnClickListener(this)
        memoryButton.setOnClickListener(this)
        memoryButton.setOnLongClickListener(EasterEggLongClickListener(this))
        view.findViewById<View>(R.id.easter_egg_container).setOnClickListener(this)

        i = checkBoxContainer.childCount
        while (--i >= 0) {
            val checkBox = checkBoxContainer.getChildAt(i) as CheckBox
            checkBox.setOnCheckedChangeListener(this)
        }

        // The touchable overlay stays visible for 1000 ms after the view is created; the guard
        // covers a fragment destroyed before the delay ends.
        view.postDelayed({
            if (UtilsCommon.isDead(this@EasterEggDialogFragment)) return@postDelayed
            view.findViewById<View>(R.id.easter_egg_touchable_overlay).visibility = View.GONE
        }, 1000)

        val res = view.context.resources
        // The system status bar height is used when the platform exposes it; otherwise 24 dp is
        // used on Marshmallow and later and 25 dp before that.
        val statusBarHeightId = res.getIdentifier("status_bar_height", "dimen", "android")
        val statusBarHeight = if (statusBarHeightId > 0) res.getDimensionPixelSize(statusBarHeightId) else
            UtilsCommon.dpToPx(if (UtilsCommon.isMarshmallow()) 24 else 25)

        // The overlay covers toolbar plus status bar; for example, a 112 px toolbar and a 48 px
        // status bar give 160 px.
        val toolBarHeight = res.getDimensionPixelSize(R.dimen.toolbar_height) + statusBarHeight

        view.findViewById<View>(R.id.easter_egg_toolbar_overlay).run {
            layoutParams?.let {
                it.height = toolBarHeight
                // Assigning layoutParams back makes the view request a new layout with the changed
                // height.
                layoutParams = it
            }
        }
    }

    /**
     * Only the generated check boxes use this listener, so the child index finds the controller;
     * the controller's setValue decides what is written.
     */
    override fun onCheckedChanged(checkBox: CompoundButton, isChecked: Boolean) {
        if (UtilsCommon.isDead(this)) return

        val context = requireContext()
        val index = checkBoxContainer.indexOfChild(checkBox)
        val checkBoxController = checkBoxControllers[index]
        checkBoxController.setValue(context, isChecked)
    }

    override fun onCheckedChanged(radioGroup: RadioGroup, id: Int) {
        if (UtilsCommon.isDead(this)) return

        val context = requireContext()
        when (radioGroup.id) {
            R.id.easter_egg_rg_choose_config -> {
                // Any id other than the test and dev radios is treated as PROD.
                val type: SyncConfigService.ConfigType = if (id == configTestRadio.id) {
                    SyncConfigService.ConfigType.TEST
                } else if (id == configDevRadio.id) {
                    SyncConfigService.ConfigType.DEV
                } else {
                    SyncConfigService.ConfigType.PROD
                }
                // The config type is stored as its ordinal in the "remote_config" preferences, and
                // the change takes effect only through the restart triggered when the dialog is
                // destroyed.
                context.getSharedPreferences("remote_config", Context.MODE_PRIVATE).edit()
                    .putInt(SyncConfigService.ConfigType.EXTRA, type.ordinal).apply()
                configChanged = true
            }
            R.id.easter_egg_rg_choose_composition -> {
                RestClient.setUseTestServer(context, id == compositionTestRadio.id)
                configChanged = true
            }
            R.id.easter_egg_rg_subscription -> {
                val forceSubscriptionMode = when (id) {
                    R.id.easter_egg_rb_subscription_on -> 1
                    R.id.easter_egg_rb_subscription_off -> 2
                    else -> 0
                }

                updateSubscriptionVisibility(forceSubscriptionMode)
                // Leaving forced-on mode resets the pro tutorial banner flag so it can be shown
                // again.
                if (forceSubscriptionMode != 1) {
                    Settings.resetProTutorialBannerShowed(context)
                }
                context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
                    .putInt("force_sbscr", forceSubscriptionMode).apply()
            }
            R.id.easter_egg_rg_subs_state -> {
                val state = when (id) {
                    R.id.easter_egg_rb_subs_state_active -> "active"
                    R.id.easter_egg_rb_subs_state_cancelled -> "cancelled"
                    R.id.easter_egg_rb_subs_state_in_grace -> "in_grace"
                    R.id.easter_egg_rb_subs_state_on_hold -> "on_hold"
                    R.id.easter_egg_rb_subs_state_paused -> "paused"
                    R.id.easter_egg_rb_subs_state_expired -> "expired"
                    else -> null
                }
                // An unknown id stores null, which removes the key; the preloaded web banners are
                // then reset and observers of the state URI are told to reload.
                subsStatePref.setValue(context, state)
                WebBannerPreloaderService.resetPreloaded(context)
                val uri: Uri = WebBannerPreloaderService.getStateUri()
                context.contentResolver.notifyChange(uri, null)
                @Suppress("UNUSED_VARIABLE")
                val message = "notifyWebBannerStateChanged $uri"
            }
            R.id.easter_egg_rg_choose_gdpr -> {
                when (id) {
                    R.id.easter_egg_rb_gdpr_unknown -> GDPRChecker.setConsentStatus(
                        context,
                        ConsentStatus.UNKNOWN
                    )
                    R.id.easter_egg_rb_gdpr_non_person -> GDPRChecker.setConsentStatus(
                        context,
                        ConsentStatus.NON_PERSONALIZED
                    )
                    R.id.easter_egg_rb_gdpr_person -> GDPRChecker.setConsentStatus(
                        context,
                        ConsentStatus.PERSONALIZED
                    )
                }
            }
            else -> { }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onClick(v: View) {
        if (UtilsCommon.isDead(this)) return

        val context = requireContext()
        val id = v.id
        when (id) {
            // The application context is passed so the background work does not hold on to the
            // dialog's activity.
            R.id.easter_egg_btn_del_imgs -> KtUtils.executeAsync(
                "DeleteCachedImages",
                DeleteCachedImagesAction(context.applicationContext),
                CacheDeletedCallback(context.applicationContext)
            )
            R.id.easter_egg_btn_expire_imgs -> KtUtils.executeAsync(
                "ForceExpireClicked",
                ForceExpireAction(context.applicationContext),
                ForceExpireCallback(context.applicationContext)
            )
            R.id.easter_egg_btn_copy_token -> {
                // A missing token is copied as an empty string.
                val token = Utils.getCloudMessagingToken(context)
                Utils.copyToClipboard(context, "Cloud Messaging token", token ?: "")
            }
            R.id.easter_egg_btn_copy_stored_params -> Utils.copyToClipboard(
                context,
                "Params:",
                AnalyticsWrapper.getAnalyticManager(context).storedParams.toString()
            )
            R.id.easter_egg_btn_crash_app -> {
                // Throws on the main thread, so the exception goes uncaught and ends the process.
                throw NullPointerException()
            }
            R.id.easter_egg_btn_native_crash_app -> {
                // Closes a newly constructed GifEncoder that has had no other setup.
                GifEncoder().close()
            }
            R.id.easter_egg_btn_consume_in_app_purchase -> {
                // Only checks that the host is a BaseActivity
                requireActivity() as BaseActivity
            }
            R.id.easter_egg_btn_event_test -> {
                // Builds a payload of floor(chars / 10) zero-padded ten-digit counters; the
                // default 6000 gives "0000000001" through "0000000600" (6000 characters), while 25
                // gives 20 characters and a negative value gives an empty string.
                val chars = UtilsCommon.parseInt(eventTestEdit.text.toString(), 6000)
                val sb = StringBuilder(chars.coerceAtLeast(0))
                var i = 1
                while (i <= chars / 10) {
                    sb.append(String.format("%010d", i))
                    ++i
                }
                val analytics = AnalyticsWrapper.getAnalyticManager(context)
                val builder = EventParams.newBuilder()
                builder.putString("test", sb.toString())
                analytics.sendEvent("test", builder.eventParams, false)
            }
            R.id.easter_egg_btn_web_tab_url_test -> {
                webTabUrlEdit.setText("http://ci.webtab.example/hackathon_2018_10/callback.html")
            }
            R.id.easter_egg_btn_web_tab_url_clean -> webTabUrlEdit.setText("")
            R.id.easter_egg_btn_geoip_country_clean -> geoIpCountryEdit.setText("")
            R.id.easter_egg_container -> Utils.hideKeyboard(activity, androidIdEdit)
            R.id.easter_egg_btn_memory -> {
                val w = 5000
                val h = 2000
                // Each press allocates 5000 × 2000 × 4 bytes = 40,000,000 bytes; the random fill
                // writes real pixel data into the buffer, and keeping the bitmap in the companion
                // list keeps it alive after the dialog closes.
                val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                bitmap.eraseColor(Random().nextInt())
                memoryBitmaps.add(bitmap)
                updateMemoryInfo()
            }
        }
    }

    /**
     * Each instance adds itself to checkBoxControllers when constructed, so declaration order in
     * the companion decides the check box order; the value is a boolean stored under key in the
     * dialog's preferences, with getDefaultValue used when the key is absent.
     */
    open class CheckBoxController(
        val title: String,
        val key: String, val defaultValue: Boolean, val restartsApp: Boolean
    ) {

        init {
            checkBoxControllers.add(this)
        }

        open fun getDefaultValue(context: Context): Boolean = defaultValue

        open fun getValue(context: Context): Boolean {
            val prefs: SharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            return prefs.getBoolean(key, getDefaultValue(context))
        }

        open fun setValue(context: Context, value: Boolean) {
            val prefs: SharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            prefs.edit().putBoolean(key, value).apply()
        }
    }

    /**
     * The constructor parameters are not declared as properties, so instances keep neither the key
     * nor the default.
     */
    open class IntPrefsWrapper constructor(
        key: String,
        defaultValue: Int
    )

    /**
     * Reads and writes one nullable string under key in the dialog's preferences; writing null
     * removes the key, so later reads fall back to getDefaultValue.
     */
    open class StringPrefsWrapper constructor(
        val key: String,
        val defaultValue: String?
    ) {
        open fun getDefaultValue(context: Context): String? = defaultValue

        open fun setValue(context: Context, value: String?) {
            context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, value).apply()
        }

        open fun getValue(context: Context): String? = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, getDefaultValue(context))
    }

    companion object {
        @JvmField
        val TAG: String = UtilsCommon.getTag(EasterEggDialogFragment::class.java.simpleName)

        /**
         * This is computed the same way as TAG, so the preferences file name equals the tag.
         */
        @JvmField
        val prefsName: String = UtilsCommon.getTag(EasterEggDialogFragment::class.java.simpleName)
        val customAndroidIdPref: StringPrefsWrapper = StringPrefsWrapper("custom_android_id", null)

        val customAidPref = object : StringPrefsWrapper("custom_aid", null) {
            override fun getDefaultValue(context: Context): String? = defaultValue
        }

        /**
         * Stored countries are uppercased with the default locale, so "de" is saved as "DE"; null
         * passes through and removes the key.
         */
        val geoIpCountryPref = object : StringPrefsWrapper("geoip_country", null) {
            override fun getDefaultValue(context: Context): String? = defaultValue

            override fun setValue(context: Context, value: String?) {
                super.setValue(context, value?.uppercase(java.util.Locale.getDefault()))
            }
        }
        /**
         * This must be declared before the first CheckBoxController below, because companion
         * initializers run in text order and each controller adds itself to this list.
         */
        val checkBoxControllers = ArrayList<CheckBoxController>()

        /**
         * Controller 0; it defaults to true and is read by isHttpsEnabled.
         */
        val useHttpsCheckBox = object : CheckBoxController("Use HTTPS", "use_https", true, true) {
            override fun getDefaultValue(context: Context): Boolean {
                return defaultValue
            }
        }

        val testAdCheckBox = object : CheckBoxController("Test advertisement", "test_ad", false, true) {
            // Also passes the value to AdHelper, so the change applies without waiting for a
            // reread of preferences.
            override fun setValue(context: Context, value: Boolean) {
                super.setValue(context, value)
                AdHelper.setTestAd(context, value)
            }
        }

        /**
         * Controllers built in init blocks have no property; they are registered in place, as
         * indices 2 ("Strict Mode") and 3 ("Without camera").
         */
        init {
            object : CheckBoxController("Strict Mode", "strict_mode", false, true) {
                /**
                 * Only shows a toast and never writes, so the stored value stays as it was, false
                 * by default; the box can still differ from its snapshot, and since restartsApp is
                 * true, that marks a restart.
                 */
                override fun setValue(context: Context, value: Boolean) {
                    showToast(context, "Debug only")
                }
            }

            CheckBoxController("Without camera", "without_hardware_camera", false, false)
        }

        val testPlacementsCheckBox = object : CheckBoxController("Banners: test placement", "test_placements", false, false) {
            override fun getDefaultValue(context: Context): Boolean {
                return defaultValue
            }
        }

        /**
         * Indices 4 to 8 follow in declaration order: test placements, on_launch always,
         * already_shown, unlock screenshots, low memory.
         */
        val onLaunchAlwaysCheckBox = CheckBoxController("Banners: always show on_launch", "on_launch_always", false, true)

        val suppressAlreadyShownCheckBox = CheckBoxController("banners: suppress already_shown", "already_shown", false, true)

        val unlockScreenshotsCheckBox = CheckBoxController("Unlock screenshots", "unlock_screenshots", false, true)
        val lowMemoryCheckBox = CheckBoxController("Low memory device", "low_memory", false, true)

        val webTabUrlPref = StringPrefsWrapper("web_tab_url", null)

        val forceSubscriptionPref = IntPrefsWrapper("force_sbscr", 0)

        val subsStatePref = StringPrefsWrapper("subs_state", null)
        val subsSkuPref = StringPrefsWrapper("subs_sku", null)

        /**
         * Registers "Trial subs" last, at index 9.
         */
        init {
            CheckBoxController("Trial subs", "subs_trial", false, true)
        }

        /**
         * Bitmaps from the memory button are held here for the life of the process, across dialog
         * instances.
         */
        @JvmField
        val memoryBitmaps: ArrayList<Bitmap> = ArrayList()

        @JvmStatic
        fun showToast(context: Context, text: String) {
            // The application context is used so the toast can be shown from onDestroy and from
            // code outside the fragment.
            ToastUtils.makeToast(context.applicationContext, text, ToastType.TIP).show()
        }

        /**
         * Reads the stored "use_https" flag, true when it has never been set.
         */
        fun isHttpsEnabled(context: Context): Boolean = useHttpsCheckBox.getValue(context)

        /**
         * Returns the uppercased override saved by the dialog, or null when none is stored.
         */
        fun getGeoipCountry(context: Context): String? = geoIpCountryPref.getValue(context)
    }
}
