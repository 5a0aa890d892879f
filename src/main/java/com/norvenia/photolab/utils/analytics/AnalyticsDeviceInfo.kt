/*
 * Captures a snapshot of device, locale, network, stored preference, subscription and counter
 * values, and turns it into analytics query parameters. Those parameters are appended to an
 * Android Uri or OkHttp HttpUrl builder, or returned as a map for config rules. The companion
 * keeps one cached instance, which getInstanceWithCallback rebuilds whenever isSameDeviceInfo
 * finds a tracked value that differs from the live one. On the first build in a process it fetches
 * idfa on a background thread and hands it to queued callbacks on the main thread. The save and
 * increment helpers write the prefsName preferences that the constructor reads, so their changes
 * show up on the next getInstance call. Instances also travel as a Parcel, where writeToParcel and
 * the parcel constructor must keep the same field order.
 */
package com.norvenia.photolab.utils.analytics

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import com.norvenia.analytics.vmanalytics.VMAnalytics
import com.norvenia.photolab.client.Profile
import com.norvenia.photolab.fragments.EasterEggDialogFragment
import com.norvenia.photolab.models.SubscriptionState
import com.norvenia.photolab.sync.SyncConfigService
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.stickers.utils.UtilsCommon
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

class AnalyticsDeviceInfo : Parcelable {
    /**
     * The screen fields and plid are carried through the parcel but left out of equals;
     * getAnalyticsParams reads display metrics and plid fresh from the context instead.
     */
    val screenDensity: String
    val screenWidth: String
    val screenHeight: String
    /**
     * Always "0" in this constructor, and getAnalyticsParams sends its own hard-coded "0" rather
     * than this field.
     */
    val isTablet: String
    val plid: String?
    val country: String
    val language: String
    val network: String

    /**
     * getInstanceWithCallback replaces the cached instance instead of updating these fields when
     * isSameDeviceInfo sees one of the checked live values change.
     */
    var androidId: String
    var configId: String
    var sessionIdx: String
    var localTimeZone: String
    var aid: String
    var source: String?
    var gender: String
    /**
     * The year parsed by saveGenderAndYear minus 1905, or empty when nothing was saved.
     */
    var decrementedYear: String
    var notificationsCounter: String
    var geoipCountry: String?
    var configGeoipCountry: String?
    var lastTab: String?
    var photoChooserId: String?
    var isPro: String?
    var subsId: String?
    var subsState: String?
    var subsIsTrial: String?
    var subsReason: String?
    var processingAdIdx: String
    var postprocessingAdIdx: String
    var smartFs: String?
    var theme: ThemeInfo

    constructor(context: Context) {
        val res = context.resources
        val displayMetrics = context.resources.displayMetrics
        screenDensity = displayMetrics.density.toString()
        screenWidth = displayMetrics.widthPixels.toString()
        screenHeight = displayMetrics.heightPixels.toString()
        isTablet = "0"
        plid = Utils.getPlid(context)

        val configuration = res.configuration
        country = getCountry(configuration)
        language = getLanguage(configuration)
        network = getNetworkType(context)
        androidId = getAndroidIdPrefix(context)
        configId = SyncConfigService.getConfigId(context).replace(' ', '_')

        // A missing session index becomes an empty string, the same fallback isSameDeviceInfo
        // uses, so the comparison stays stable.
        sessionIdx = AnalyticsEvent.getSessionIdx(context)?.toString() ?: ""
        localTimeZone = getTimeZoneId()
        aid = Utils.getAid(context)
        source = AnalyticsEvent.getSource(context)

        val prefs =
            context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        gender = prefs.getString("gender", "") ?: ""
        decrementedYear = prefs.getString("decremented_year", "") ?: ""
        notificationsCounter = prefs
            .getInt("notifications_counter", 0)
            .toString()

        geoipCountry = getStoredGeoipCountry(context)

        configGeoipCountry = SyncConfigService.getGeoipCountry(context)

        lastTab = prefs.getString("last_tab", null)

        photoChooserId = getPhotoChooserId(prefs)

        // isPro is null here and isSameDeviceInfo compares it with null, so it only gets a value
        // through the parcel or direct assignment.
        isPro = null
        subsId = SubscriptionState.getSku(context)
        subsState = SubscriptionState.getState(context)
        // Trial state is kept as "1" or null, so a non-trial device sends no subs_is_trial
        // parameter, because null values are skipped when parameters are appended.
        subsIsTrial = if (SubscriptionState.isTrial(context)) "1" else null
        subsReason = SubscriptionState.getReason(context)

        // The counters are copied as strings at construction; a later increment makes
        // isSameDeviceInfo report a mismatch, so the next getInstance builds a fresh instance.
        processingAdIdx = processingCounter.get().toString()
        postprocessingAdIdx = postprocessingCounter.get().toString()

        smartFs = smartFsRef.get()

        this.theme = ThemeInfo.fromContext(context)

        // installer is static, so the lookup normally runs once per process; passing "" turns a
        // null result into "" so it is not repeated, while a thrown exception leaves it null and
        // the next construction tries again.
        if (installer == null) {
            resolveInstaller(context, "")
        }
    }

    private fun resolveInstaller(context: Context, noValue: String) {
        try {
            installer = context.packageManager
                .run {
                    // This holds the app's own package name; the lookups below return the package
                    // that installed it.
                    val installerPackageName = context.packageName
                    // getInstallSourceInfo exists from API 30 (R); older releases use the
                    // deprecated getInstallerPackageName.
                    val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        getInstallSourceInfo(installerPackageName)?.installingPackageName
                    } else {
                        @Suppress("DEPRECATION")
                        getInstallerPackageName(installerPackageName)
                    }
                    installer
                }
                ?: noValue
        } catch (e: Throwable) {
            e.printStackTrace()
            AnalyticsUtils.logException(e, context)
        }
    }

    constructor(parcel: Parcel) {
        // Reading a parcel overwrites the shared companion idfa and keeps the current value only
        // when the parcel holds null; every read below must follow the exact order of
        // writeToParcel.
        idfa = parcel.readString() ?: idfa
        screenDensity = parcel.readString() ?: ""
        screenWidth = parcel.readString() ?: ""
        screenHeight = parcel.readString() ?: ""
        isTablet = parcel.readString() ?: ""
        plid = parcel.readString()
        country = parcel.readString() ?: ""
        language = parcel.readString() ?: ""
        network = parcel.readString() ?: ""
        androidId = parcel.readString() ?: ""
        configId = parcel.readString() ?: ""
        sessionIdx = parcel.readString() ?: ""
        localTimeZone = parcel.readString() ?: ""
        aid = parcel.readString() ?: ""
        source = parcel.readString()
        gender = parcel.readString() ?: ""
        decrementedYear = parcel.readString() ?: ""
        notificationsCounter = parcel.readString() ?: ""
        geoipCountry = parcel.readString()
        configGeoipCountry = parcel.readString()
        lastTab = parcel.readString()
        photoChooserId = parcel.readString()
        isPro = parcel.readString()
        subsId = parcel.readString()
        subsState = parcel.readString()
        subsIsTrial = parcel.readString()
        subsReason = parcel.readString()
        processingAdIdx = parcel.readString() ?: ""
        postprocessingAdIdx = parcel.readString() ?: ""
        smartFs = parcel.readString()
        // ThemeInfo(parcel) has to consume the four theme strings that writeToParcel writes last.
        theme = ThemeInfo(parcel)
    }

    fun appendConfigGeoipCountry(
        context: Context,
        uriBuilder: Uri.Builder,
    ): Uri.Builder {
        try {
            // getAnalyticsParams already adds geoip_country when the stored value is set, so the
            // config value is appended only as a fallback and the key does not appear twice.
            if (!configGeoipCountry.isNullOrEmpty() && geoipCountry.isNullOrEmpty()) {
                uriBuilder.appendQueryParameter("geoip_country", configGeoipCountry)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            AnalyticsUtils.logException(e, context)
        }

        return uriBuilder
    }

    fun appendParamsToUriBuilder(
        context: Context,
        uriBuilder: Uri.Builder,
    ): Uri.Builder {
        try {
            // appendQueryParameter adds rather than replaces, so a key already on the builder ends
            // up twice; appendParamsToUri avoids that by clearing the query first.
            for ((key, value) in getAnalyticsParams(context).entries) {
                if (value != null) {
                    uriBuilder.appendQueryParameter(key, value)
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            AnalyticsUtils.logException(e, context)
        }

        return uriBuilder
    }

    /**
     * No file descriptors are written, so no special content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun equals(obj: Any?): Boolean {
        if (this === obj) return true

        // Requires the exact class, so an instance of a subclass never equals this one.
        if (obj == null || AnalyticsDeviceInfo::class.java != obj.javaClass) return false

        val that = obj as AnalyticsDeviceInfo

        // Screen fields and plid are not compared; unlike isSameDeviceInfo, this also compares
        // configGeoipCountry.
        return country == that.country
                && language == that.language
                && network == that.network
                && androidId == that.androidId
                && configId == that.configId
                && localTimeZone == that.localTimeZone
                && sessionIdx == that.sessionIdx
                && aid == that.aid
                && TextUtils.equals(source, that.source)
                && gender == that.gender
                && decrementedYear == that.decrementedYear
                && notificationsCounter == that.notificationsCounter
                && TextUtils.equals(this.geoipCountry, that.geoipCountry)
                && TextUtils.equals(this.configGeoipCountry, that.configGeoipCountry)
                && TextUtils.equals(this.lastTab, that.lastTab)
                && TextUtils.equals(this.photoChooserId, that.photoChooserId)
                && TextUtils.equals(isPro, that.isPro)
                && TextUtils.equals(subsId, that.subsId)
                && TextUtils.equals(subsState, that.subsState)
                && TextUtils.equals(subsIsTrial, that.subsIsTrial)
                && TextUtils.equals(subsReason, that.subsReason)
                && TextUtils.equals(processingAdIdx, that.processingAdIdx)
                && TextUtils.equals(postprocessingAdIdx, that.postprocessingAdIdx)
                && TextUtils.equals(smartFs, that.smartFs)
                && UtilsCommon.isEqual(theme, that.theme)
    }

    fun getAnalyticsParams(context: Context): LinkedHashMap<String, String?> {
        // LinkedHashMap keeps insertion order, so parameters reach the URL in the order they are
        // put here; null values stay in the map and callers skip them.
        val params = LinkedHashMap<String, String?>()
        params["idfa"] = idfa
        // app_id and os are fixed strings, and the version and device values come from companion
        // fields computed once at class load.
        params["app_id"] = "80"
        params["app_version"] = appVersion
        params["version_code"] = versionCode
        params["aid"] = aid
        params["device"] = device
        params["os"] = "android"
        params["os_version"] = osVersion
        params["os_version_code"] = osVersionCode

        val res = context.resources
        val dm = res.displayMetrics
        // Screen values and plid are read live rather than from the stored fields, so a change in
        // display size shows up without rebuilding the instance.
        params["screen_density"] = dm.density.toString()
        params["screen_w"] = dm.widthPixels.toString()
        params["screen_h"] = dm.heightPixels.toString()
        params["is_tablet"] = "0"

        params["plid"] = Utils.getPlid(context)
        params["country"] = country
        params["lang"] = language
        params["network"] = network

        params["android_id"] = androidId
        params["config_id"] = configId
        params["session_idx"] = sessionIdx
        params["localtz"] = localTimeZone
        params["src"] = source

        // Stored profile values go out under the generic names param0, param1 and param5.
        params["param0"] = gender
        params["param1"] = decrementedYear
        params["param5"] = notificationsCounter

        val prefs =
            context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        // param6 is the number of milliseconds since first_enter_time, or 0 when that key was
        // never written (the -1 default); for example first_enter_time 1000 and a current time of
        // 61000 give "60000".
        val firstEnterTime = prefs.getLong("first_enter_time", -1)
        params["param6"] = (if (firstEnterTime == -1L) 0 else System
            .currentTimeMillis() - firstEnterTime).toString()

        params["last_tab"] = this.lastTab
        params["photo_chooser_id"] = this.photoChooserId

        params["is_pro"] = isPro
        params["subs_id"] = subsId
        params["subs_state"] = subsState
        params["subs_is_trial"] = subsIsTrial
        params["subs_reason"] = subsReason

        params["processing_ad_idx"] = this.processingAdIdx
        params["postprocessing_ad_idx"] = this.postprocessingAdIdx

        params["smart_fs"] = this.smartFs

        // installer is still null if the lookup threw, and it is then left out of the URL.
        params["installer"] = installer

        // The fab shape is fixed; the other theme values come from this instance's ThemeInfo.
        params["th_fab_shape"] = "rounded"
        params["th_fab_bg"] = this.theme.fabBg
        params["th_fab_ic"] = this.theme.fabIcon
        params["th_primary"] = this.theme.primary
        params["th_dark"] = this.theme.dark

        // geoip_country is added only for a non-empty stored value, and the geoip helpers below
        // depend on that.
        if (!geoipCountry.isNullOrEmpty()) {
            params["geoip_country"] = geoipCountry
        }

        return params
    }

    fun getAnalyticsParamsWithGeoip(context: Context): LinkedHashMap<String, String?> {
        val params = getAnalyticsParams(context)
        // The key is present only when the stored geoip value was non-empty, so otherwise the
        // value falls back to config geoip and then to the locale country; for example stored null
        // and config "DE" give "DE".
        if (!params.containsKey("geoip_country")) {
            params["geoip_country"] = if (!geoipCountry.isNullOrEmpty()) geoipCountry
            else if (!configGeoipCountry.isNullOrEmpty()) configGeoipCountry
            else country
        }

        return params
    }

    /**
     * The params of getAnalyticsParamsWithGeoip that have a value, which config rules are checked
     * against.
     */
    fun getDeviceInfoForRules(context: Context): Map<String, String> {
        val result = LinkedHashMap<String, String>()
        for ((key, value) in getAnalyticsParamsWithGeoip(context)) {
            if (value != null) result[key] = value
        }
        return result
    }

    fun appendParamsToUri(context: Context, originalUri: Uri): Uri {
        try {
            // The query is cleared and rebuilt so analytics keys replace existing ones instead of
            // repeating them; for ?a=1&lang=xx the result keeps a=1 and appends the current lang
            // value.
            val uriBuilder = originalUri.buildUpon().clearQuery()
            val params = getAnalyticsParams(context)
            // queryParameterNames yields distinct names and getQueryParameter returns only the
            // first value, so a repeated parameter in the original collapses to one.
            for (name in originalUri.queryParameterNames) {
                // An original geoip_country is dropped when a config value exists, leaving the
                // stored value or appendConfigGeoipCountry to supply it.
                if (!params.containsKey(name) &&
                    (name != "geoip_country" || configGeoipCountry.isNullOrEmpty())
                ) {
                    uriBuilder.appendQueryParameter(name, originalUri.getQueryParameter(name))
                }
            }

            for ((key, value) in params.entries) {
                if (value != null) {
                    uriBuilder.appendQueryParameter(key, value)
                }
            }

            appendConfigGeoipCountry(context, uriBuilder)
            return uriBuilder.build()
        } catch (e: Throwable) {
            e.printStackTrace()
            AnalyticsUtils.logException(e, context)
        }

        // On any failure the original Uri is returned unchanged.
        return originalUri
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The order of writes here defines the parcel format and must match the parcel
        // constructor; idfa goes first even though it is the shared companion value.
        dest.writeString(idfa)
        dest.writeString(screenDensity)
        dest.writeString(screenWidth)
        dest.writeString(screenHeight)
        dest.writeString(isTablet)
        dest.writeString(plid)
        dest.writeString(country)
        dest.writeString(language)
        dest.writeString(network)
        dest.writeString(androidId)
        dest.writeString(configId)
        dest.writeString(sessionIdx)
        dest.writeString(localTimeZone)
        dest.writeString(aid)
        dest.writeString(source)
        dest.writeString(gender)
        dest.writeString(decrementedYear)
        dest.writeString(notificationsCounter)
        dest.writeString(geoipCountry)
        dest.writeString(configGeoipCountry)
        dest.writeString(lastTab)
        dest.writeString(photoChooserId)
        dest.writeString(isPro)
        dest.writeString(subsId)
        dest.writeString(subsState)
        dest.writeString(subsIsTrial)
        dest.writeString(subsReason)
        dest.writeString(processingAdIdx)
        dest.writeString(postprocessingAdIdx)
        dest.writeString(smartFs)
        // The theme is flattened into four strings at the end of the parcel.
        dest.writeString(theme.fabBg)
        dest.writeString(theme.fabIcon)
        dest.writeString(theme.primary)
        dest.writeString(theme.dark)
    }

    fun toHttpUrlBuilder(context: Context, baseUrl: String): HttpUrl.Builder? {
        // Returns null when baseUrl cannot be parsed as an http or https URL.
        return baseUrl.toHttpUrlOrNull()?.newBuilder()?.also {
            appendParamsToHttpUrl(context, it)
        }
    }

    fun appendParamsToHttpUrl(context: Context, urlBuilder: HttpUrl.Builder) {
        try {
            for ((key, value) in getAnalyticsParams(context).entries) {
                // Replace any existing values of this parameter
                urlBuilder.removeAllEncodedQueryParameters(key)
                // A null analytics value therefore removes the parameter from the base URL without
                // adding a replacement.
                if (value != null) {
                    urlBuilder.addQueryParameter(key, value)
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            AnalyticsUtils.logException(e, context)
        }
    }

    /**
     * Receives the idfa once it is known; notifyIdfaCallbacks delivers it.
     */
    interface IdfaCallback {
        fun onIdfaReceived(idfa: String)
    }

    companion object {
        @JvmField
        val prefsName = UtilsCommon.getTag("AnalyticsDeviceBasicInfo")
        val appVersion = "0.5.0".replace(' ', '_')
        val versionCode = 24.toString()
        val device = UtilsCommon.deviceName
        val osVersion = Build.VERSION.RELEASE.replace(' ', '_')
        val osVersionCode = Build.VERSION.SDK_INT.toString()
        /**
         * Volatile so the unlocked read in getInstanceWithCallback sees a fully published
         * instance.
         */
        @Volatile
        var instance: AnalyticsDeviceInfo? = null
        /**
         * Null until the background fetch finishes; after that it may be an empty string when no
         * id was found.
         */
        @Volatile
        var idfa: String? = null
        /**
         * Not volatile; it is set by resolveInstaller and read by getAnalyticsParams.
         */
        var installer: String? = null

        /**
         * Unbounded queue of callbacks waiting for idfa; each callback is removed as it is
         * delivered.
         */
        val idfaCallbacks = LinkedBlockingQueue<IdfaCallback>()
        fun getCountry(confgiuration: Configuration): String {
            return confgiuration.locale.country.replace(' ', '_')
        }

        @Volatile
        var initTime = System.currentTimeMillis()

        fun getLanguage(configuration: Configuration): String {
            return configuration.locale.language.replace(' ', '_')
        }

        fun getStoredGeoipCountry(context: Context): String? {
            return EasterEggDialogFragment.Companion.getGeoipCountry(context)
        }

        /**
         * Same fallback order as getAnalyticsParamsWithGeoip, but the locale country is returned
         * without replacing spaces.
         */
        fun getBestCountry(context: Context): String {
            val result = getStoredGeoipCountry(context)
            if (!result.isNullOrEmpty()) {
                return result
            }

            val configResult = SyncConfigService.getGeoipCountry(context)
            return if (!configResult.isNullOrEmpty()) configResult else context.resources.configuration.locale.country
        }

        /** Ads counted by their callers. */
        @JvmField
        val adCounter = AtomicInteger(0)

        /**
         * Copied into processingAdIdx and postprocessingAdIdx; changing them makes a cached
         * instance differ in isSameDeviceInfo.
         */
        val processingCounter = AtomicInteger(0)

        val postprocessingCounter = AtomicInteger(0)

        fun resetCounters() {
            // Resetting also invalidates a cached instance whose counters were non-zero.
            processingCounter.set(0)
            postprocessingCounter.set(0)
        }

        /**
         * Holds the smart_fs value; null sends no parameter.
         */
        val smartFsRef = AtomicReference<String?>(null)

        fun saveLastTab(context: Context, tag: String?) {
            val prefs =
                context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            // apply writes to disk asynchronously, but the in-memory preferences update at once,
            // so the next getInstance already sees the new tab.
            prefs.edit().putString("last_tab", tag).apply()
        }

        fun saveGenderAndYear(context: Context, gender: Profile.Gender?, photoMaker: String?): Boolean {
            val prefs =
                context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            val editor = prefs.edit()
            var hasChanges = false
            if (photoMaker != null) {
                // The year is the text after the last '/'; for example "x/1990" stores "85", while
                // "1990" without a slash or "x/" is skipped.
                val parts = photoMaker.lastIndexOf('/')
                if (parts != -1 && (photoMaker.length > parts + 1)) {
                    try {
                        val year = Integer.parseInt(photoMaker.substring(parts + 1))
                        // Years up to 1905 are ignored, and a non-numeric tail throws
                        // NumberFormatException, which is logged without stopping the gender
                        // update.
                        if (year > 1905) {
                            val decrementedYear = (year - 1905)
                            // Only a value that differs from the stored one marks the editor as
                            // changed.
                            if (decrementedYear.toString() != prefs.getString(
                                    "decremented_year",
                                    null
                                )
                            ) {
                                editor.putString("decremented_year", decrementedYear.toString())
                                hasChanges = true
                            }
                        }
                    } catch (e: Throwable) {
                        AnalyticsUtils.logException(e, context)
                        e.printStackTrace()
                    }
                }
            }

            val genderStr = Profile.Gender.toString(gender)
            // A missing gender key compares as "-1", so the first call writes unless genderStr is
            // "-1".
            if (!TextUtils.equals(
                    genderStr,
                    prefs.getString("gender", (-1).toString())
                )
            ) {
                editor.putString("gender", genderStr)
                hasChanges = true
            }

            // The editor is applied only when something changed, and the return value tells the
            // caller whether it did.
            if (hasChanges) {
                editor.apply()
            }

            return hasChanges
        }

        fun incrementPhotoChooserId(context: Context) {
            val prefs =
                context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            // Counts up from 1; getPhotoChooserId treats 0 as absent, so no photo_chooser_id is
            // sent before the first increment.
            val photoChooserId = prefs.getInt("photo_chooser_id", 0) + 1
            prefs.edit().putInt("photo_chooser_id", photoChooserId).apply()
        }

        fun saveLastProcessingTime(context: Context) {
            val prefs =
                context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            prefs.edit().putLong("last_processing_time", System.currentTimeMillis()).apply()
        }

        @JvmStatic
        fun getInstance(context: Context): AnalyticsDeviceInfo {
            return getInstanceWithCallback(context, null)
        }

        fun getInstanceWithCallback(
            context: Context,
            cb: IdfaCallback?,
        ): AnalyticsDeviceInfo {
            val appContext = context.applicationContext

            if (cb != null) {
                try {
                    // The callback is queued before any other check, so it is delivered by the
                    // first notify call that runs with a non-null idfa.
                    idfaCallbacks.put(cb)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }

            var needIdfaUpdate = false
            var inst = instance
            // Double-checked locking: the unlocked read skips the lock when the cache is current,
            // and the check is repeated inside the lock so only one thread builds a replacement.
            if (inst == null || !isSameDeviceInfo(inst, appContext)) {
                inst = synchronized(AnalyticsDeviceInfo::class.java) {
                    var current = instance
                    if (current == null || !isSameDeviceInfo(current, appContext)) {
                        // needIdfaUpdate is true only for the first build in the process; rebuilds
                        // after a changed value keep the existing idfa.
                        needIdfaUpdate = current == null
                        current = AnalyticsDeviceInfo(appContext)
                        instance = current
                    }
                    current
                }
            }

            if (needIdfaUpdate) {
                try {
                    KtUtils.runAsync {
                        val prefs = appContext.getSharedPreferences(
                            prefsName,
                            Context.MODE_PRIVATE
                        )
                        val plid = Utils.getPlid(appContext)

                        // getDeviceInfo may return the device info directly or report it through
                        // the callback; the reference catches a callback value that arrives before
                        // the read below.
                        val deviceIdRef = AtomicReference<String>()
                        val retIdfa = VMAnalytics.getDeviceInfo(appContext) { deviceInfo ->
                            if (deviceInfo != null) {
                                deviceIdRef.set(deviceInfo.deviceId)
                                // The id is stored together with the current plid so a later
                                // fallback can check that it belongs to this plid.
                                prefs.edit()
                                    .putString("idfa_plid", plid)
                                    .putString("idfa_value", deviceInfo.deviceId)
                                    .commit()
                            }
                        }?.deviceId

                        var value = retIdfa ?: deviceIdRef.get()
                        // With no fresh id, the stored idfa_value is reused only when idfa_plid
                        // matches the current plid; otherwise idfa becomes an empty string, which
                        // is still non-null, so waiting callbacks are released.
                        if (value.isNullOrEmpty()) {
                            value = prefs.getString("idfa_value", "") ?: ""
                            if (prefs.getString("idfa_plid", "") != plid) {
                                value = ""
                            }
                        }

                        idfa = value

                        // This overwrites idfa_value, with an empty string when the plid did not
                        // match.
                        prefs.edit().putString("idfa_value", value).apply()

                        notifyIdfaCallbacks()
                    }
                } catch (e: Throwable) {
                    // Only a failure to start the background task lands here; errors thrown inside
                    // the task are not caught by this block.
                    Log.i(prefsName, "updateIdfa", e)
                }
            } else if (cb != null) {
                // With no fetch started, a new callback runs at once if idfa is already known;
                // otherwise it stays queued until the running fetch calls notifyIdfaCallbacks.
                notifyIdfaCallbacks()
            }

            return inst
        }

        /**
         * The local copy pins one value of the volatile idfa for the posted block. Nothing is
         * posted while idfa is null, so queued callbacks stay. Callbacks are taken from the queue
         * one by one and run on the main thread.
         */
        fun notifyIdfaCallbacks() {
            val idfa = idfa
            if (idfaCallbacks.isNotEmpty() && idfa != null) {
                Handler(Looper.getMainLooper()).post {
                    var c = idfaCallbacks.poll()
                    while (c != null) {
                        c.onIdfaReceived(idfa)
                        c = idfaCallbacks.poll()
                    }
                }
            }
        }

        /**
         * Rereads the live sources the constructor reads, except screen values, plid and
         * configGeoipCountry, and stops at the first mismatch; a field added to the constructor
         * needs a matching check here, or the cache will not refresh when that value changes.
         */
        fun isSameDeviceInfo(instance: AnalyticsDeviceInfo, context: Context): Boolean {
            val confgiuration = context.resources.configuration
            val prefs =
                context.getSharedPreferences(
                    prefsName,
                    Context.MODE_PRIVATE
                )
            return (instance.network == getNetworkType(context)
                    && instance.country == getCountry(confgiuration)
                    && instance.language == getLanguage(confgiuration)
                    && instance.androidId == getAndroidIdPrefix(context)
                    && instance.configId == SyncConfigService.getConfigId(context).replace(' ', '_')
                    && instance.sessionIdx == (AnalyticsEvent.getSessionIdx(context)?.toString() ?: "")
                    && instance.localTimeZone == getTimeZoneId()
                    && instance.aid == Utils.getAid(context)
                    && TextUtils.equals(instance.source, AnalyticsEvent.getSource(context))
                    && TextUtils.equals(instance.gender, prefs.getString("gender", ""))
                    && TextUtils.equals(
                instance.decrementedYear,
                prefs.getString("decremented_year", "")
            )
                    && TextUtils.equals(
                instance.notificationsCounter,
                prefs.getInt("notifications_counter", 0).toString()
            )
                    && TextUtils.equals(instance.geoipCountry, getStoredGeoipCountry(context))
                    && TextUtils.equals(instance.lastTab, prefs.getString("last_tab", null))
                    && TextUtils.equals(
                instance.photoChooserId,
                getPhotoChooserId(prefs)
            )
                    && TextUtils.equals(instance.isPro, null)
                    && TextUtils.equals(instance.subsId, SubscriptionState.getSku(context))
                    && TextUtils.equals(instance.subsState, SubscriptionState.getState(context))
                    && TextUtils.equals(
                instance.subsIsTrial,
                if (SubscriptionState.isTrial(context)) "1" else null
            )
                    && TextUtils.equals(
                instance.subsReason,
                SubscriptionState.getReason(context)
            )
                    && TextUtils.equals(
                instance.processingAdIdx,
                processingCounter.get().toString()
            )
                    && TextUtils.equals(
                instance.postprocessingAdIdx,
                postprocessingCounter.get().toString()
            )
                    && TextUtils.equals(instance.smartFs, smartFsRef.get())
                    && UtilsCommon.isEqual(instance.theme, ThemeInfo.fromContext(context)))
        }

        @JvmField
        val CREATOR: Parcelable.Creator<AnalyticsDeviceInfo> =
            object : Parcelable.Creator<AnalyticsDeviceInfo> {
                // Delegates to the parcel constructor, which also updates the shared idfa.
                override fun createFromParcel(parcel: Parcel): AnalyticsDeviceInfo? {
                    return AnalyticsDeviceInfo(parcel)
                }

                override fun newArray(size: Int): Array<AnalyticsDeviceInfo?> {
                    return arrayOfNulls(size)
                }
            }
        /**
         * Keeps the first five characters in lower case; for example "A1B2C3D4" gives "a1b2c", and
         * a null or shorter id gives an empty string.
         */
        fun getAndroidIdPrefix(context: Context): String {
            val androidId = Utils.getAndroidId(context, true)
            return if (androidId != null && androidId.length >= 5) androidId.substring(
                0,
                5
            )
                .lowercase(Locale.US) else ""
        }

        fun getTimeZoneId(): String {
            // The default time zone id, such as "Europe/Berlin", or empty when none is available.
            val tz = TimeZone.getDefault()?.id
            return if (tz.isNullOrEmpty()) "" else tz
        }

        fun getPhotoChooserId(prefs: SharedPreferences): String? {
            // A value of 0 or below maps to null so the parameter is left out.
            return if (prefs.getInt("photo_chooser_id", 0) > 0) prefs
                .getInt(
                    "photo_chooser_id",
                    0
                ).toString() else null
        }

        fun getNetworkType(context: Context): String {
            var result: String? = null
            try {
                val connMgr = (context
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)
                if (connMgr != null) {
                    val networkInfo = connMgr.activeNetworkInfo
                    if (networkInfo != null && networkInfo.isConnectedOrConnecting) {
                        // Only mobile and wifi are named; other types, no active network and any
                        // thrown exception all end as "unknown".
                        when (networkInfo.type) {
                            // Mobile networks report the subtype name, for example "LTE", with
                            // spaces replaced by underscores, or "mobile" when the name is empty.
                            ConnectivityManager.TYPE_MOBILE -> result = if (TextUtils.isEmpty(
                                    networkInfo.subtypeName
                                )
                            ) "mobile" else networkInfo.subtypeName.replace(
                                ' ',
                                '_'
                            )

                            ConnectivityManager.TYPE_WIFI -> result = "wifi"
                        }
                    }
                }
            } catch (e: Throwable) {
                AnalyticsUtils.logException(e, context)
                e.printStackTrace()
            }
            return if (result != null) result else "unknown"
        }
    }
}
