/*
 * Builds the list of composition documents shown for one feed, merging each newly fetched page
 * into the list the loader already holds. fetchFeed reads the tab or category options, repeat
 * models and sort once per content change. It then picks a CompositionAPI call by feed type, drops
 * duplicate and blocked documents, attaches template models and repeat items, sorts the new page
 * and puts the held items in front of it. DocChangeObserver records the ids of changed documents,
 * and the next load refetches only those. The flags dbLoaded, refreshing and noMoreData carry
 * state between calls and decide whether a load starts over, pages onward or returns the held
 * list.
 */
package com.norvenia.photolab.loaders

import android.content.ContentUris
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log

import com.google.gson.internal.Primitives
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.analytics.vmanalytics.VMAnalyticManager
import com.norvenia.photolab.client.CompositionAPI
import com.norvenia.photolab.client.CompositionAPI.Doc
import com.norvenia.photolab.client.CompositionAPI.Step
import com.norvenia.photolab.db.BlockedUserSource
import com.norvenia.photolab.db.DbHelper
import com.norvenia.photolab.exceptions.ErrorServerResponse
import com.norvenia.photolab.exceptions.HighLoadServerResponse
import com.norvenia.photolab.exceptions.IllegalServerAnswer
import com.norvenia.photolab.exceptions.UnauthorizedResponse
import com.norvenia.photolab.fragments.CompositionFragment
import com.norvenia.photolab.fragments.FeedFragment.FeedMode
import com.norvenia.photolab.fragments.FeedFragment.FeedType
import com.norvenia.photolab.models.CompositionStep
import com.norvenia.photolab.models.DocModel
import com.norvenia.photolab.models.FeedResult
import com.norvenia.photolab.models.RepeatModel
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.models.TypedContent
import com.norvenia.photolab.models.config.Content.Screen.HeaderOptions
import com.norvenia.photolab.models.config.Content.Screen.Options
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.models.config.Sort
import com.norvenia.photolab.models.gson.Helper
import com.norvenia.photolab.utils.Sorter
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.stickers.utils.UtilsCommon

import java.io.IOException
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * The loader URI comes from uriFor, so a feed type that uriFor does not handle throws while the
 * loader is being constructed.
 */
open class FeedLoader(context: Context,
                      api: CompositionAPI,
                      @JvmField var feedType: FeedType,
                      val feedId: Int,
                      val tabId: Int,
                      val sortBy: String?,
                      val tag: String?,
                      val query: String?,
                      val templateId: Long,
                      val feedMode: FeedMode?) : RetrofitLoader<FeedResult, CompositionAPI>(context, api, uriFor(feedType, feedId)) {

    /**
     * True once the options, repeat models and sort have been read; onContentChanged clears it
     * unless refreshing is set, so the next fetch reads them again.
     */
    var dbLoaded = false
    /**
     * Set only from tab or category options, and used by urlFeed for TAB and CATEGORY feeds.
     */
    var feedUrl: String? = null
    @JvmField var tagsUrl: String? = null
    @JvmField var headerOptions: HeaderOptions? = null
    var repeatModels: ArrayList<RepeatModel>? = null
    var sort: Sort? = null
    @JvmField var originalAuthor: CompositionAPI.User? = null
    /**
     * Template models keyed by step id; cleared on each database reread and extended by
     * joinTemplateModels with ids it has not seen yet.
     */
    val templateModels = HashMap<Int, TemplateModel>()

    /**
     * Written by DocChangeObserver and drained by fetchFeed; a ConcurrentHashMap backs it so both
     * can touch it from different threads.
     */
    @JvmField var changedDocIds: MutableSet<Long> = Collections.newSetFromMap(ConcurrentHashMap<Long, Boolean>())
    @JvmField var docObserver: ContentObserver? = null
    /**
     * When true, the next fetchFeed pages on from the held result's nextOffsetId instead of
     * starting from the first page; fetchFeed clears it at once and sets it again only when it
     * fetches a further page itself.
     */
    @JvmField var refreshing = false
    /**
     * Set when a fetched page brought no new documents; the next paging call then returns the held
     * list without a network request.
     */
    @JvmField var noMoreData = false

    @Throws(IOException::class)
    override fun loadFromApi(req: CompositionAPI): FeedResult {
        return fetchFeed(req as CompositionAPI, lastResult)
    }

    @Throws(IOException::class)
    open fun fetchFeed(api: CompositionAPI, feedResult: FeedResult?): FeedResult {
        // The database is read at most once per content change, not once per page.
        if (!dbLoaded) {
            val ctx = context
            val helper = DbHelper.getInstance(ctx)
            templateModels.clear()

            var optionsString: String? = null

            if (feedType == FeedType.TAB && tabId > 0) {
                optionsString = helper.getTabOptions(tabId)
            } else if (feedType == FeedType.CATEGORY && feedId > 0) {
                optionsString = helper.getCategoryOptions(feedId)
            }

            // When there is no options row, feedUrl, tagsUrl and headerOptions keep their values
            // from the last read.
            if (optionsString != null) {
                val parsed = Helper.getConfigGson().fromJson(optionsString, Options::class.java)
                val options = Primitives.wrap(Options::class.java).cast(parsed) as Options?
                val url = if (options == null) null else options.url
                val tags = if (options == null) null else options.tagsUrl
                val header = if (options == null) null else options.header
                // A TAB or CATEGORY whose options have no url fails here, before any network call.
                if (TextUtils.isEmpty(url)) throw IllegalArgumentException("Feed url is empty")
                feedUrl = url
                tagsUrl = tags
                headerOptions = header
            }

            // Every non-category type, including a feed with tabId 0, takes its repeat models by
            // tab.
            repeatModels = if (feedType == FeedType.CATEGORY)
                RepeatModel.getByCategory(ctx, helper, feedId, sortBy)
            else
                RepeatModel.getByTab(ctx, helper, tabId, sortBy)

            if (tabId > 0 && (feedType == FeedType.BEST || feedType == FeedType.TRENDING
                            || feedType == FeedType.RECENT || feedType == FeedType.SERVER)) {
                // A failed sort read is only logged and leaves sort at its previous value.
                try {
                    sort = helper.getSort(false, tabId)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
            if (feedId > 0 && feedType == FeedType.CATEGORY) {
                try {
                    sort = helper.getSort(true, feedId)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
            dbLoaded = true
        }

        // Takes a snapshot of the changed ids and empties the shared set for later notifications.
        val changedDocIds = ArrayList(this.changedDocIds)
        this.changedDocIds.clear()
        val resultList: MutableList<TypedContent>? = feedResult?.list
        // offsetId is non-null only when refreshing was set; otherwise the feed is fetched from
        // its first page.
        val offsetId = if (refreshing) feedResult?.nextOffsetId else null
        refreshing = false

        // make sure to replace changed docs before checking that we don't have data
        if (!UtilsCommon.isEmpty(resultList) && !UtilsCommon.isEmpty(changedDocIds)) {
            // Each changed doc in the held list is fetched again on its own; a null body means the
            // doc is gone, and it is removed from the list in place.
            val iterator: MutableIterator<TypedContent> = resultList!!.iterator()
            while (iterator.hasNext()) {
                val item = iterator.next()

                if (item is DocModel) {
                    if (changedDocIds.contains(item.id)) {
                        val doc = api.fetchDoc(item.id).execute().body()

                        if (doc != null) {
                            item.doc.set(doc)
                        } else {
                            iterator.remove()
                        }
                    }
                }
            }

            // Without paging, the patched list is returned with no feed request; for example, one
            // changed doc in a 20-item list costs one fetchDoc call.
            if (offsetId == null) {
                return FeedResult(ArrayList(resultList), feedResult!!.nextOffsetId)
            }
        }

        // return feed from cache on load more request
        var cachedResult: FeedResult? = null
        // On a paging call, a copy of the held list is kept so the new page can be added after it.
        if (!UtilsCommon.isEmpty(resultList) && offsetId != null) {
            cachedResult = FeedResult(ArrayList(resultList!!), feedResult!!.nextOffsetId)
            // After an empty page, later paging calls return the held list and go no further.
            if (noMoreData) return cachedResult
        }

        val cachedList = cachedResult?.list

        noMoreData = false

        // The server names the real feed type, and that type replaces feedType for good. If
        // anything fails, feedType falls back to CompositionFragment.DEFAULT_FEED_TYPE and the
        // typed request below runs instead.
        if (feedType == FeedType.SERVER) {
            try {
                val defaultFeed = api.defaultFeed().execute().body()!!
                feedType = FeedType.valueOf(defaultFeed.type.uppercase(Locale.US))
                val docs = defaultFeed.feed
                val lastId = lastDocId(docs)
                // checkBlocked is true because the SERVER and TEASER paths return before
                // BlockedUserSource.removeBlockedUsers runs.
                joinTemplates(docs, true)
                logListLoad()
                return FeedResult(DocModel.docListToModels(docs), lastId)
            } catch (e: Throwable) {
                e.printStackTrace()
                feedType = CompositionFragment.DEFAULT_FEED_TYPE
            }

        } else if (feedType == FeedType.TEASER) {
            // The teaser path sends no offset, so each load returns the whole teaser list.
            val docs = api.teaserFeed().execute().body()
            val lastId = lastDocId(docs)
            joinTemplates(docs, true)
            logListLoad()
            return FeedResult(DocModel.docListToModels(docs), lastId)
        }

        val ctx = context
        // BEST, RECENT and TRENDING use a URL from Settings when one is set. Any type whose feed
        // id, template id or tag is missing maps to null and fails as Bad FeedType.
        val call = when (feedType) {
            FeedType.BEST -> {
                val url = Settings.getFeedBestUrl(ctx)
                if (TextUtils.isEmpty(url)) api.bestFeed(offsetId) else api.bestFeed(url, offsetId)
            }
            FeedType.RECENT -> {
                val url = Settings.getFeedRecentUrl(ctx)
                if (TextUtils.isEmpty(url)) api.recentFeed(offsetId) else api.recentFeed(url, offsetId)
            }
            FeedType.TRENDING -> {
                val url = Settings.getFeedTrendingUrl(ctx)
                if (TextUtils.isEmpty(url)) api.trendingFeed(offsetId) else api.trendingFeed(url, offsetId)
            }
            FeedType.ME -> api.meFeed(feedMode, offsetId)
            FeedType.USER -> if (feedId > 0) api.userFeed(feedId, feedMode, offsetId) else null
            FeedType.CHILDREN -> if (feedId > 0) api.childrenFeed(feedId, offsetId) else null
            FeedType.TAB, FeedType.CATEGORY ->
                api.urlFeed(feedUrl, offsetId)
            FeedType.EFFECT -> if (templateId != -1L) api.templateFeed(templateId, offsetId) else null
            FeedType.HASHTAG_RECENT -> if (!TextUtils.isEmpty(tag)) api.searchFeedRecent(offsetId, tag) else null
            FeedType.HASHTAG_BEST -> if (!TextUtils.isEmpty(tag)) api.searchFeedBest(offsetId, tag) else null
            FeedType.HASHTAG_URL -> if (!TextUtils.isEmpty(tag)) api.searchFeedUrl(query, offsetId, tag) else null
            FeedType.COLLECTION -> api.meCollection(offsetId)
            else -> null
        } ?: throw IllegalArgumentException("Bad FeedType")

        // On the first page of BEST, RECENT or TRENDING while online, a failed call is reported as
        // HighLoadServerResponse; any other failure is rethrown unchanged.
        val response = try {
            call.execute()
        } catch (e: Exception) {
            if (isHighLoadCase(offsetId)) {
                throw HighLoadServerResponse(e.message)
            } else throw e
        }

        // A 401 becomes UnauthorizedResponse; other unsuccessful codes follow the same high-load
        // rule as thrown calls.
        if (!response.isSuccessful) {
            return if (response.code() == 401) {
                throw UnauthorizedResponse(response)
            } else {
                throw if (isHighLoadCase(offsetId)) HighLoadServerResponse(response) else ErrorServerResponse(response)
            }
        }

        // A CHILDREN response wraps the list together with the original author, which is saved in
        // originalAuthor. A null list from either branch counts as an illegal answer.
        val docs: MutableList<Doc?> = (if (feedType == FeedType.CHILDREN) {
            val childResult = response.body() as CompositionAPI.ChildResult
            originalAuthor = childResult.originalAuthor
            childResult.feed
        } else {
            response.body() as MutableList<Doc?>?
        }) ?: throw IllegalServerAnswer()

        // lastId is taken before any filtering, so the next page starts after everything the
        // server sent, even items dropped here.
        val lastId = lastDocId(docs)
        // checkBlocked is false because blocked authors are removed further down.
        joinTemplates(docs, false)
        logListLoad()

        // Number of docs already in the held list; it is passed to RepeatModel.fillContentList.
        var cachedLoadedCount = 0

        // Docs already in the held list are dropped from the new page; for example, held ids 1 to
        // 20 and fetched ids 18 to 30 leave 21 to 30.
        if (!UtilsCommon.isEmpty(cachedList)) {
            val idSet = HashSet<Long>(cachedList!!.size)

            for (content in cachedList) {
                if (content is DocModel) {
                    idSet.add(content.id)
                    cachedLoadedCount++
                }
            }

            val it = docs.iterator()
            while (it.hasNext()) {
                val doc = it.next()
                if (doc != null && idSet.contains(doc.id)) it.remove()
            }
        }

        // This is judged after duplicates are removed but before blocked authors are, so a page
        // made only of blocked authors still counts as data.
        noMoreData = UtilsCommon.isEmpty(docs)

        docs.size

        // Blocked authors' docs are removed here. If that empties a non-empty page, refresh makes
        // the loader fetch the next page itself.
        BlockedUserSource.removeBlockedUsers(ctx, docs)
        // all new docs came from blocked users: load the next page
        val refresh = !noMoreData && UtilsCommon.isEmpty(docs)

        docs.size

        // Only the new page is converted, mixed with repeat models and sorted by sort and sortBy;
        // the held list goes in front unchanged, so earlier items never move.
        val models = DocModel.docListToModels(docs)
        RepeatModel.fillContentList(models, repeatModels, cachedLoadedCount)
        Sorter.sort(ctx, models, sort, sortBy)
        if (!UtilsCommon.isEmpty(cachedList)) models.addAll(0, cachedList!!)

        val result = FeedResult(models, lastId)

        // The recursive call has refreshing set and the merged result as the held list, so it
        // continues from lastId. It repeats until a page has visible docs or the server returns
        // none.
        return if (refresh) {
            refreshing = true
            fetchFeed(api, result)
        } else result
    }

    /**
     * True only for a first page of BEST, RECENT or TRENDING while the device is online.
     */
    fun isHighLoadCase(offsetId: Long?): Boolean {
        return offsetId == null && (feedType === FeedType.BEST || feedType === FeedType.RECENT
                || feedType === FeedType.TRENDING) && UtilsCommon.isOnline(context)
    }

    fun joinTemplates(docs: MutableList<Doc?>?, checkBlocked: Boolean) {
        joinTemplateModels(context, templateModels, docs, checkBlocked)
    }

    /**
     * Sends composition_list_load with the current feed type and tag once per fetched page,
     * including pages later found to contain only blocked authors.
     */
    fun logListLoad() {
        val manager: VMAnalyticManager = AnalyticsWrapper.getAnalyticManager(context)
        val builder = EventParams.newBuilder()
        builder.putString("feedType", feedType.toString())
        builder.putString("tag", tag)
        manager.sendEvent("composition_list_load", builder.eventParams, false)
    }

    /**
     * Handles changes on the main looper. A URI ending in a doc id queues that id for a targeted
     * refetch. A change without a URI, or one whose id can't be parsed, clears the pending ids and
     * refreshing, so the next load reads the database again and starts from the first page.
     */
    open inner class DocChangeObserver : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            refreshing = false
            changedDocIds.clear()
            onContentChanged()
        }

        override fun onChange(selfChange: Boolean, uri: Uri?) {
            try {
                val id = ContentUris.parseId(uri!!)
                changedDocIds.add(id)
                onContentChanged()
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
                refreshing = false
                changedDocIds.clear()
                onContentChanged()
            }
        }
    }

    /**
     * Keeps the database-backed settings only while refreshing is set; any other change makes
     * fetchFeed read them again. The change is then passed on to the superclass.
     */
    override fun onContentChanged() {
        if (!refreshing) {
            dbLoaded = false
        }
        super.onContentChanged()
    }

    /**
     * Stops doc-change notifications when the loader is reset.
     */
    override fun onReset() {
        if (docObserver != null) {
            context.contentResolver.unregisterContentObserver(docObserver!!)
        }
        super.onReset()
    }

    /**
     * Registers one observer per loader on docUri and its descendants, so a change to any single
     * doc URI reaches DocChangeObserver together with that URI.
     */
    override fun onStartLoading() {
        super.onStartLoading()

        if (docObserver == null) {
            docObserver = DocChangeObserver()
            context.contentResolver.registerContentObserver(docUri, true, docObserver as DocChangeObserver)
        }
    }

    companion object {
        @JvmField
        val docUri: Uri = Utils.buildUri("d/")
        @JvmField
        val feedUri: Uri = Utils.buildUri("feed")
        @JvmField
        val feedBestUri: Uri = Utils.buildUri("feed/best")
        @JvmField
        val feedRecentUri: Uri = Utils.buildUri("feed/recent")
        @JvmField
        val feedTrendingUri: Uri = Utils.buildUri("feed/trending")
        @JvmField
        val feedTeaserUri: Uri = Utils.buildUri("feed/teaser")
        @JvmField
         val searchUri: Uri = Utils.buildUri("search")
        @JvmField
        val searchFeedBestUri: Uri = Utils.buildUri("search/feed/best")
        @JvmField
        val searchFeedUrlUri: Uri = Utils.buildUri("search/feed/url")
        @JvmField
        val searchFeedRecentUri: Uri = Utils.buildUri("search/feed/recent")
        @JvmField
        val effectUri: Uri = Utils.buildUri("effect")
        @JvmField
        val meUri: Uri = Utils.buildUri("me")
        @JvmField
        val meFeedUri: Uri = Utils.buildUri("me/feed")
        @JvmField
        val meCollectionUri: Uri = Utils.buildUri("me/collection")

        /**
         * USER, CHILDREN, CATEGORY and TAB get per-id URIs; for example, CATEGORY with feedId 7
         * gives feed/category/7. Other handled types share a fixed URI, and an unlisted type
         * throws.
         */
        private fun uriFor(feedType: FeedType, feedId: Int): Uri {
            return when (feedType) {
                FeedType.BEST -> feedBestUri
                FeedType.RECENT -> feedRecentUri
                FeedType.TRENDING -> feedTrendingUri
                FeedType.SERVER -> feedUri
                FeedType.TEASER -> feedTeaserUri
                FeedType.USER -> Utils.buildUri("feed/user/$feedId")
                FeedType.CHILDREN -> Utils.buildUri("feed/children/$feedId")
                FeedType.EFFECT -> effectUri
                FeedType.CATEGORY -> Utils.buildUri("feed/category/$feedId")
                FeedType.ME -> meFeedUri
                FeedType.HASHTAG_URL -> searchFeedUrlUri
                FeedType.HASHTAG_BEST -> searchFeedBestUri
                FeedType.HASHTAG_RECENT -> searchFeedRecentUri
                FeedType.TAB -> Utils.buildUri("feed/tab/$feedId")
                FeedType.COLLECTION -> meCollectionUri
                else -> throw IllegalArgumentException("feedType")
            }
        }

        @JvmStatic
        fun lastDocId(docs: List<Doc?>?): Long? {
            return if (UtilsCommon.isEmpty(docs)) null else docs!![docs.size - 1]?.id
        }

        /** What the signed-in user saw is stale: every content observer of the app reloads. */
        @JvmStatic
        fun onLogout(context: Context) {
            context.contentResolver.notifyChange(Utils.buildUri(""), null)
        }

        @JvmStatic
        fun notifyFeedChanged(context: Context) {
            with(context.contentResolver) {
                notifyChange(feedUri, null)
                notifyChange(meUri, null)
                notifyChange(effectUri, null)
                notifyChange(searchUri, null)
                notifyChange(ProfileActivitiesLoader.activitiesUri, null)
            }
        }

        /**
         * Works in two passes: it first loads every missing template in one database call, then
         * filters and joins the docs in place. A doc is removed if it is null or has no steps, is
         * blocked while checkBlocked is set, has a template step whose model is still missing, or
         * has no template steps at all.
         */
        @JvmStatic
        fun joinTemplateModels(context: Context,
                               templateModels: HashMap<Int, TemplateModel>,
                               docs: MutableList<Doc?>?,
                               checkBlocked: Boolean) {
            if (UtilsCommon.isEmpty(docs)) return

            val helper = DbHelper.getInstance(context)

            val toMap = HashSet<Int>()
            for (doc in docs!!) {
                if (doc == null || !doc.hasSteps()) continue
                for (step in doc.steps) {
                    if (step == null || step.type !== Step.Type.template) continue
                    // Step ids are narrowed to Int to match the map keys.
                    if (!templateModels.containsKey(step.id.toInt())) toMap.add(step.id.toInt())
                }
            }

            if (!toMap.isEmpty()) {
                // The collected ids are copied into an IntArray for a single loadTemplateModels
                // call, which is given the shared map.
                helper.loadTemplateModels(IntArray(toMap.size).also { elems ->
                    toMap.forEachIndexed { index, i -> elems[index] = i }
                }, templateModels)
            }

            val it = docs.iterator()
            docLoop@ while (it.hasNext()) {
                val doc = it.next()
                if (doc == null || !doc.hasSteps()) {
                    Log.w("joinTemplateModels", "skip empty doc $doc")
                    it.remove()
                    continue
                }

                if (checkBlocked && BlockedUserSource.isDocBlocked(context, doc)) {
                    Log.w("joinTemplateModels", "skip Blocked user " + doc.user.uid)
                    it.remove()
                    continue
                }

                val steps: MutableList<CompositionStep> = ArrayList()
                for (step in doc.steps) {
                    if (step == null || step.type !== Step.Type.template) continue
                    val templateModel = templateModels[step.id.toInt()]
                    if (templateModel != null) {
                        // The index passed is the number of template steps joined so far; for
                        // example, the first template step gets 0 even if non-template steps come
                        // before it.
                        doc.joinTemplate(templateModel, steps.size)
                        steps.add(doc.getCompositionStep(step, templateModel))
                    } else {
                        // One missing template drops the whole doc; the id threshold only picks
                        // the label in the log.
                        Log.w("joinTemplateModels", "${doc.id} skip not found: " + step.id + if (step.id < 100000) "(PHOTOLAB)" else "(COMMUNITY)")
                        it.remove()
                        continue@docLoop
                    }
                }
                // A doc whose steps are all non-template ends up with an empty list and is
                // removed.
                if (UtilsCommon.isEmpty(steps)) {
                    Log.w("joinTemplateModels", "${doc.id} skip no templates")
                    it.remove()
                    continue
                }
                doc.setTemplateModels(steps)
            }
        }
    }
}
