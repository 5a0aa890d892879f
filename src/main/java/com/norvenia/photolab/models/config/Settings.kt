package com.norvenia.photolab.models.config

import android.content.Context
import android.graphics.Color
import com.google.gson.annotations.SerializedName
import com.norvenia.photolab.client.CompositionAPI
import android.util.Log
import com.informe.halloween.R
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.models.neuroport.NeuroLayout
import com.norvenia.photolab.models.RepeatModel
import com.norvenia.photolab.ads.ChildAdSettings
import com.norvenia.photolab.models.gson.Helper
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import com.norvenia.photolab.utils.KtUtils

/**
 * The remote config (snake_case JSON). SyncConfigService fetches it and stores it under KEY_CONFIG
 * in the prefs PREFS_NAME; until one is stored, the config shipped with the app
 * (res/raw/default_config.json) is used.
 */
class Settings {

    /** The config's id, reported as config_id. */
    var id: String? = null
    /** The country the config server located the device in. */
    var geoipCountry: String? = null
    var analyticsFlushSeconds: Int = 30
    /** Per search filter name, its comma-separated keywords. */
    var searchKeywords: LinkedHashMap<String, String?>? = null
    var searchSuggestions: List<SearchSuggestion>? = null
    var feedRecentUrl: String? = null
    var feedBestUrl: String? = null
    var feedTrendingUrl: String? = null
    var content: Content? = null
    var allowComments: Boolean = false
    var fxSearchFilter: Boolean = false
    var showTagsInFeeds: Boolean = false
    var showFeedTopBanner: Boolean = false
    var constructorNewUiProfile: Boolean = false
    var proComboRepostFeed: Boolean = false
    var withOriginalTemplateStyle: Boolean = false
    var animateFeedBeforeAfter: Boolean = false
    var animateFeedBeforeAfterToRight: Boolean = false
    var animateFeedBeforeAfterCount: Int = 0
    var animateFeedBeforeAfterVisiblePercent: Float = 0f
    var appExitEnabled: Boolean = false
    var confirmExit: Boolean = false
    var postprocessingFacedetectOriginalPhoto: Boolean = false
    var validNeuroPortrait: Boolean = false
    /** Legacy ids of the effects whose photo chooser opens the camera first. */
    var cameraPhotoChooser: List<String>? = null
    /** Placements of web banners that the back key does not close. */
    var ignoreBackWebBanners: List<String>? = null
    var placementsPreloadOrder: Array<String>? = null
    var webBanners: Map<String, WebBanner>? = null
    var webTabExpirationSeconds: Long = 3600
    var webProBannerRequestTimeoutMillis: Long = 0
    /** Per screen (e.g. "pro_combo"), the action of its go-pro button. */
    var proActions: Map<String, String>? = null
    var ads: Ads? = null
    /** Per list placement ("effects" for categories, else the list's key), where its native ads go. */
    var adsRepeat: Map<String, ArrayList<RepeatModel>>? = null
    /** After how many downloads (every n-th; 0: never) each post-download offer shows. */
    var postdownloadResubscribeEvery: Int = 0
    var postdownloadInterstitialEvery: Int = 0
    var postdownloadGoProBannerEvery: Int = 0
    var postdownloadSmartInterstitialId: String? = null
    /** "no", "first_launch" (cold starts until shown once) or "every_launch" (every cold start). */
    var onLaunchWebProBanner: String? = null
    var notifications: Notifications? = null
    /** Per doll effect key, its styles. */
    var dollStyles: Map<String, List<Doll.Style>>? = null
    /** The neuro-portrait styles, by id; each names the combo (a posted doc) it applies. */
    var neuroPortraitStyles: List<NeuroPortraitStyle>? = null
    var photoChooser: PhotoChooserItem? = null

    class Doll {
        /** A doll style: its layouts and its variants (each a result combo). */
        class Style {
            @JvmField var id: Int = 0
            var analyticPreviewComboId: Int = 0
            @JvmField var layouts: List<Layout> = emptyList()
            @JvmField var variants: List<StyleVariant> = emptyList()

            /** The variant of that id; the first one when none has it. */
            fun getVariant(id: Int?): StyleVariant? = variants.firstOrNull { it.id == id } ?: variants.firstOrNull()
        }

        class Layout {
            @JvmField var resultComboId: Int = 0
        }

        class StyleVariant {
            @JvmField var id: Int = 0
            @JvmField var resultComboId: Int = 0
        }
    }

    class NeuroPortraitStyle {
        var id: Int = 0
        /** The combo applied over the first result, when the style has one. */
        @SerializedName("combo")
        var mCombo: CompositionAPI.Doc? = null
        /** The layouts its processed portrait is shown in (NeuroPortraitLayoutActivity). */
        var layouts: List<NeuroLayout>? = null
    }

    class PhotoChooserItem {
        var neuroCameraTutorial: Array<NeuroCameraTutorial>? = null
        /** The web tutorial page of an effect's photo chooser, by the effect's legacy id. */
        var webTutorials: Map<String, String>? = null

        /** One page of the neuro camera's tutorial: two images with their texts, shown durationSec. */
        class NeuroCameraTutorial {
            var imageLeftUrl: String? = null
            var imageRightUrl: String? = null
            var title: String? = null
            var textLeft: String? = null
            var textRight: String? = null
            var durationSec: Float = 0f
        }
    }

    /** A web banner placement: the URL its page is fetched from; whether subscribers see it. */
    class WebBanner {
        var url: String? = null
        var showInProApp: Boolean = false
    }

    /** An image of the go-pro stand-in for an ad, on its background color ("#rrggbb"). */
    class GoProDummy {
        var url: String? = null
        var color: String? = null
    }

    /** Per placement, the go-pro images shown in turn, and the one shown when those fail. */
    class GoProDummies {
        var variants: List<GoProDummy>? = null
        var fallback: GoProDummy? = null
    }

    class GoProDummyPair(@JvmField val variant: GoProDummy?, @JvmField val fallback: GoProDummy?) {
        /** The background color of the fallback or of the variant; black when it has none. */
        fun getColor(fallback: Boolean): Int {
            val color = (if (fallback) this.fallback else variant)?.color
            return try {
                if (color.isNullOrEmpty()) Color.BLACK else Color.parseColor(color)
            } catch (e: IllegalArgumentException) {
                Color.BLACK
            }
        }
    }

    /** local_v2: per event (e.g. "processing"), its reminders; contents: per content id, its text. */
    class Notifications {
        var localV2: Map<String, LocalNotifications>? = null
        var contents: Map<String, Notification>? = null
    }

    /**
     * The reminders planned after an event. None is planned within lastProcessingInterval minutes
     * of the last processing, or lastNotificationInterval minutes of the last reminder shown.
     */
    class LocalNotifications {
        var items: Array<Item?>? = null
        var lastProcessingInterval: Int = 0
        var lastNotificationInterval: Int = 0

        /** One reminder: timeInterval minutes after the event, showing one of contents. */
        class Item {
            var timeInterval: Int = 0
            var contents: IntArray? = null

            /** A random one of the contents, other than lastId when there is another; null: none. */
            fun getRandomContent(lastId: Int?): Int? {
                val all = contents?.takeIf { it.isNotEmpty() } ?: return null
                val others = all.filter { it != lastId }
                return if (others.isEmpty()) all.random() else others.random()
            }
        }
    }

    /** A reminder's content; feedType names a feed ("recent", "best", "trending") for its picture. */
    class Notification {
        var title: LocalizedString? = null
        var body: LocalizedString? = null
        var image: String? = null
        var feedType: String? = null
        var action: String? = null
        /** Analytics values. */
        var p: Params? = null

        class Params {
            var v1: String? = null
            var v2: String? = null
        }
    }

    class Ads {
        var afterShownCacheSeconds: Long = 0
        /** Per web tab legacy id, the interstitial it may preload. */
        var webInterstitials: Map<String, AdSettings>? = null
        var goProDummies: Map<String, GoProDummies>? = null
        /** Per ad slot ("result", "interstitial", "exit", "processing", "native", ...), its unit and the units failing over to. */
        var slots: Map<String, ChildAdSettings>? = null

        /** One ad unit: id, type ("preresult", "smart_interstitial", ...), provider, url, unit id. */
        open class AdSettings {
            @JvmField var id: Int = 0
            @JvmField var type: String? = null
            @JvmField var provider: String? = null
            @JvmField var url: String? = null
            @JvmField var unitId: String? = null
        }
    }

    class SearchSuggestion {
        /** A search filter name. */
        var id: String? = null
        var title: LocalizedString? = null
    }

    companion object {

        @JvmField
        val TAG: String = KtUtils.getTag(Settings::class)

        const val PREFS_NAME = "remote_config"
        const val KEY_CONFIG = "config"

        @Volatile
        private var instance: Settings? = null

        @JvmStatic
        fun get(context: Context): Settings = instance ?: synchronized(this) {
            instance ?: load(context).also { instance = it }
        }

        private fun load(context: Context): Settings {
            val stored = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_CONFIG, null)
            if (stored != null) {
                try {
                    return parse(stored)
                } catch (e: Throwable) {
                    Log.w(TAG, "stored config unreadable", e)
                }
            }
            val json = context.resources.openRawResource(R.raw.default_config).bufferedReader().use { it.readText() }
            return parse(json)
        }

        /** Throws on JSON that is not a config. */
        @JvmStatic
        fun parse(json: String): Settings =
            Helper.getConfigGson().fromJson(json, Settings::class.java) ?: throw IllegalArgumentException("empty config")

        /** Stores a fetched config; get() answers it from now on. */
        @JvmStatic
        fun store(context: Context, json: String, settings: Settings) {
            synchronized(this) {
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_CONFIG, json).commit()
                instance = settings
            }
        }

        private const val KEY_DOWNLOAD_COUNTER = "download_counter"
        private const val KEY_ON_LAUNCH_PRO_BANNER_SHOWED = "on_launch_web_pro_banner_showed"

        private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        @JvmStatic
        fun isAllowComments(context: Context): Boolean = get(context).allowComments

        @JvmStatic
        fun hasFxSearchFilter(context: Context): Boolean = get(context).fxSearchFilter

        @JvmStatic
        fun isShowTagsInFeeds(context: Context): Boolean = get(context).showTagsInFeeds

        @JvmStatic
        fun isShowFeedTopBanner(context: Context): Boolean = get(context).showFeedTopBanner

        @JvmStatic
        fun isShowConstructorNewUiProfile(context: Context): Boolean = get(context).constructorNewUiProfile

        @JvmStatic
        fun isProComboRepostFeed(context: Context): Boolean = get(context).proComboRepostFeed

        @JvmStatic
        fun withOriginalTemplateStyle(context: Context): Boolean = get(context).withOriginalTemplateStyle

        @JvmStatic
        fun isAnimateFeedBeforeAfter(context: Context): Boolean = get(context).animateFeedBeforeAfter

        @JvmStatic
        fun isAnimateFeedBeforeAfterToRight(context: Context): Boolean = get(context).animateFeedBeforeAfterToRight

        @JvmStatic
        fun getAnimateFeedBeforeAfterCount(context: Context): Int = get(context).animateFeedBeforeAfterCount

        @JvmStatic
        fun getAnimateFeedBeforeAfterVisiblePercent(context: Context): Float =
            get(context).animateFeedBeforeAfterVisiblePercent

        @JvmStatic
        fun getAppExitEnabled(context: Context): Boolean = get(context).appExitEnabled

        @JvmStatic
        fun confirmExit(context: Context): Boolean = get(context).confirmExit

        @JvmStatic
        fun isPostprocessingFacedetectOriginalPhoto(context: Context): Boolean =
            get(context).postprocessingFacedetectOriginalPhoto

        @JvmStatic
        fun isValidNeuroPortrait(context: Context): Boolean = get(context).validNeuroPortrait

        @JvmStatic
        fun isCameraPhotoChooser(context: Context, template: TemplateModel?): Boolean =
            template != null && get(context).cameraPhotoChooser?.contains(template.legacyId) == true

        @JvmStatic
        fun isIgnoreBackWebBanner(context: Context, placement: String?): Boolean =
            get(context).ignoreBackWebBanners?.contains(placement) == true

        @JvmStatic
        fun getPlacementsPreloadOrder(context: Context): Array<String>? = get(context).placementsPreloadOrder

        @JvmStatic
        fun getWebBanner(context: Context, placement: String?): WebBanner? = get(context).webBanners?.get(placement)

        /** How long (ms) a web tab's page stays fresh after the tab was left. */
        @JvmStatic
        fun getWebTabExpirationTime(context: Context): Long = get(context).webTabExpirationSeconds * 1000

        /** The client with the configured timeout for the go-pro banner request; as it is when none. */
        @JvmStatic
        fun setWebProBannerRequestTimeout(context: Context, client: OkHttpClient): OkHttpClient {
            val millis = get(context).webProBannerRequestTimeoutMillis
            return if (millis <= 0) client else client.newBuilder().callTimeout(millis, TimeUnit.MILLISECONDS).build()
        }

        @JvmStatic
        fun getProAction(context: Context, screen: String): String? = get(context).proActions?.get(screen)

        @JvmStatic
        fun getAdsAfterShownCacheTimeMillis(context: Context): Long =
            (get(context).ads?.afterShownCacheSeconds ?: 0) * 1000

        @JvmStatic
        fun getWebInterstitialAdSettings(context: Context, legacyId: String?): Ads.AdSettings? =
            get(context).ads?.webInterstitials?.get(legacyId)

        @JvmStatic
        fun getAdsRepeatModels(context: Context, placement: String?): ArrayList<RepeatModel>? = get(context).adsRepeat?.get(placement)

        @JvmStatic
        fun getAdSettings(context: Context, slot: String): Ads.AdSettings? = get(context).ads?.slots?.get(slot)

        /** Counts one more download; returns the new count. */
        @JvmStatic
        fun increaseDownloadCounter(context: Context): Int {
            val count = prefs(context).getInt(KEY_DOWNLOAD_COUNTER, 0) + 1
            prefs(context).edit().putInt(KEY_DOWNLOAD_COUNTER, count).apply()
            return count
        }

        private fun isEvery(every: Int, count: Int) = every > 0 && count % every == 0

        @JvmStatic
        fun isShowResubscribePostdownload(context: Context, count: Int): Boolean =
            isEvery(get(context).postdownloadResubscribeEvery, count)

        @JvmStatic
        fun isShowPostdownloadInterstitial(context: Context, count: Int): Boolean =
            isEvery(get(context).postdownloadInterstitialEvery, count)

        @JvmStatic
        fun isShowPostdownloadGoProBanner(context: Context, count: Int): Boolean =
            isEvery(get(context).postdownloadGoProBannerEvery, count)

        @JvmStatic
        fun getPostDownloadSmartInterstitialId(context: Context): String? = get(context).postdownloadSmartInterstitialId

        /** Whether the go-pro web banner shows at this launch, and why. */
        @JvmStatic
        fun isOnLaunchWebProBanner(context: Context, coldStart: Boolean): ShowOnLaunchReason {
            if (!coldStart) return ShowOnLaunchReason.NO
            return when (get(context).onLaunchWebProBanner) {
                "every_launch" -> ShowOnLaunchReason.EVERY_LAUNCH
                "first_launch" -> if (prefs(context).getBoolean(KEY_ON_LAUNCH_PRO_BANNER_SHOWED, false))
                    ShowOnLaunchReason.NO else ShowOnLaunchReason.FIRST_LAUNCH
                else -> ShowOnLaunchReason.NO
            }
        }

        @JvmStatic
        fun setOnLaunchWebProBannerShowed(context: Context) {
            prefs(context).edit().putBoolean(KEY_ON_LAUNCH_PRO_BANNER_SHOWED, true).apply()
        }

        @JvmStatic
        fun resetProTutorialBannerShowed(context: Context) {
            prefs(context).edit().remove(KEY_ON_LAUNCH_PRO_BANNER_SHOWED).apply()
        }

        @JvmStatic
        fun getLocalNotifications(context: Context, event: String): LocalNotifications? =
            get(context).notifications?.localV2?.get(event)

        @JvmStatic
        fun getNotification(context: Context, contentId: Int): Notification? =
            get(context).notifications?.contents?.get(contentId.toString())

        @JvmStatic
        fun getSearchKeywords(context: Context): Map<String, String?>? = get(context).searchKeywords

        @JvmStatic
        fun getSearchSuggestions(context: Context): List<SearchSuggestion>? = get(context).searchSuggestions

        @JvmStatic
        fun getFeedRecentUrl(context: Context): String? = get(context).feedRecentUrl

        @JvmStatic
        fun getFeedBestUrl(context: Context): String? = get(context).feedBestUrl

        @JvmStatic
        fun getFeedTrendingUrl(context: Context): String? = get(context).feedTrendingUrl

        @JvmStatic
        fun getDollStyles(context: Context, key: String?): List<Doll.Style>? = get(context).dollStyles?.get(key)

        @JvmStatic
        fun getNeuroPortraitStyle(context: Context, id: Int): NeuroPortraitStyle? =
            get(context).neuroPortraitStyles?.firstOrNull { it.id == id }

        /** From the config loaded so far (none before the first get). */
        @JvmStatic
        fun getWebTutorials(): Map<String, String>? = instance?.photoChooser?.webTutorials

        @JvmStatic
        fun getNeuroCameraTutorial(context: Context): Array<PhotoChooserItem.NeuroCameraTutorial>? =
            get(context).photoChooser?.neuroCameraTutorial

        /** The placement's go-pro images for the counter-th showing: its variants in turn, and its fallback. */
        @JvmStatic
        fun getGoProDummy(context: Context, placement: String, counter: Int): GoProDummyPair {
            val dummies = get(context).ads?.goProDummies?.get(placement)
            val variants = dummies?.variants
            val variant = if (variants.isNullOrEmpty()) null else variants[Math.floorMod(counter, variants.size)]
            return GoProDummyPair(variant, dummies?.fallback)
        }
    }
}
