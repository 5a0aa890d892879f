/*
 * Searches effect templates in the local SQLite database and shows either filter suggestions with
 * match counts or matching templates. Each call to search cancels the previous coroutine, does its
 * database work on the IO dispatcher, then hands the items to listAdapter on the main thread;
 * groupAdapter wraps that adapter and is attached to the list on first delivery. The active filter
 * is kept in filterModel and survives recreation through the instance state bundle. A filter
 * change or a config event re-runs the search with the last trimmed text. onViewCreated must
 * create the adapters before any search finishes, since the result step dereferences listAdapter
 * with !!.
 */
package com.norvenia.photolab.fragments

import android.database.Cursor
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.informe.halloween.R
import com.norvenia.photolab.adapters.FxSearchListAdapter
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter
import com.norvenia.photolab.db.ColumnIndex
import com.norvenia.photolab.db.DbHelper
import com.norvenia.photolab.events.ConfigSettingsChangedEvent
import com.norvenia.photolab.models.SearchFilterInfo
import com.norvenia.photolab.models.SearchFilterModel
import com.norvenia.photolab.models.SearchResultModel
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.models.TypedContent
import com.norvenia.photolab.models.config.LocalizedString
import com.norvenia.photolab.utils.EventBusUtils
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.stickers.utils.UtilsCommon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.FilterClickListener
import unnamed.ResultClickListener
import unnamed.StringHelper

class FxSearchFragment : SearchFragment() {
    /**
     * Holds the latest launched search; search reads it before replacing it so the new coroutine
     * can cancel and wait for the old one.
     */
    private var searchJob: Job? = null
    private var listAdapter: FxSearchListAdapter? = null
    private var groupAdapter: GroupRecyclerViewAdapter? = null
    /**
     * Null means no filter is selected; it decides between suggestion mode and result mode and is
     * ANDed into the result query.
     */
    private var filterModel: SearchFilterModel? = null

    override fun getTitleRes(): Int = R.string.search_fx

    override fun getEmptyTextRes(): Int = R.string.search_effect_not_found

    /**
     * Stores the filter, shows or hides its label, then repeats the last query so the list
     * reflects the new filter.
     */
    fun showFilter(model: SearchFilterModel?) {
        filterModel = model

        UtilsCommon.resetView(filterText)
        if (model != null) {
            filterText.text = LocalizedString.getLocalized(context, model.text)
            filterText.visibility = View.VISIBLE
        } else {
            filterText.visibility = View.GONE
        }

        search(mLastTrimmedText)
    }

    override fun search(query: String?) {
        // The previous job is captured before searchJob is overwritten, because the new coroutine
        // needs it to cancel its predecessor.
        val job = searchJob
        searchJob = lifecycleScope.launch(Dispatchers.IO) {
            // Cancel the previous search and wait until it has finished
            if (job != null && job.isActive) job.cancelAndJoin()
            // A newer search may have cancelled this one while it waited, so it stops before
            // touching the database.
            if (!isActive) return@launch

            // Suggestion mode runs only with no filter and a query that is null or shorter than
            // MIN_QUERY_LENGTH: "a" shows suggestions, "ab" runs a real search.
            val llm = filterModel == null && (query == null || query.length < MIN_QUERY_LENGTH)

            val items = if (llm) {
                val dbHelper = DbHelper.getInstance(context!!)
                val suggestions = ArrayList(SearchFilterInfo.getSuggestions(requireContext()))
                val db = dbHelper.openHelper.readableDatabase

                // Each suggestion's count field is set in place to the number of distinct
                // templates its filter matches; DISTINCT keeps a template that sits in several
                // groups from being counted more than once.
                suggestions.forEach { searchFilterModel ->
                    val filterWhere = DbHelper.filterSql(
                        "t.",
                        searchFilterModel.filterInfo
                    )

                    val sqlCount = StringHelper.newBuilderFiveStrings(
                        "select count(DISTINCT t.",
                        "_id",
                        ")",
                        " from ",
                        "templates"
                    ).also {
                        StringHelper.appendStringQuad(
                            it,
                            " as t",
                            " join group_content as gc on gc.content_id=t._id",
                            " join groups as g on gc.group_id=g._id",
                            " where "
                        )
                    }.append(filterWhere).append(';')

                    var cursor: Cursor? = null
                    try {
                        cursor = db.rawQuery(sqlCount.toString(), null)
                        // An empty cursor yields a count of 0.
                        searchFilterModel.count = if (!cursor.isClosed && cursor.moveToFirst()) {
                            cursor.getInt(0)
                        } else {
                            0
                        }
                    } finally {
                        // Runs even if rawQuery throws, so the cursor is never left open.
                        UtilsCommon.closeSilently(cursor)
                    }
                }
                suggestions
            } else {
                val dbHelper = DbHelper.getInstance(context!!)

                val queryStr = query
                val filterTmp = filterModel
                val sql = StringHelper.newBuilderFiveStrings(
                    "select t.",
                    TextUtils.join(", t.", DbHelper.TEMPLATES_TABLE_COLUMNS),
                    ",'fx' as _type",
                    ",g.",
                    "title"
                ).append(" as group_name")
                var keywordsArg: String? = null
                if (!TextUtils.isEmpty(queryStr)) {
                    // The slash is escaped first so the slashes added by the later replaces are
                    // not doubled; "50%_off" becomes "50/%/_off", which LIKE with ESCAPE '/'
                    // matches literally.
                    keywordsArg = queryStr!!.replace("/", "//").replace("%", "/%").replace("_", "/_")

                    // instr gives the 1-based position of the raw query inside keywords, or 0 when
                    // absent, and is used only for ordering.
                    sql.append(", instr(t.keywords")
                        .append(", ?) as instr")
                }
                StringHelper.appendStringQuad(
                    sql, " from ", "templates", " as t",
                    " join group_content as gc on gc.content_id=t._id"
                )
                sql.append(" join groups as g on gc.group_id=g._id")
                sql.append(" where ")
                if (keywordsArg != null) {
                    sql.append("( t.keywords LIKE '%'||?||'%' ESCAPE '/'")

                    // Config keywords tied to the query are added as OR alternatives, so a
                    // template can match through them without containing the typed text.
                    SearchFilterInfo.getKeywords(dbHelper.config, queryStr).let {
                        if (!UtilsCommon.isEmpty(it)) {
                            for (keyword in it!!) {
                                sql.append(" OR ").append(DbHelper.filterSql("t.", keyword))
                            }
                        }
                    }
                    sql.append(" )")

                    // AND is needed only when both a keyword clause and a filter are present; this
                    // branch always has at least one of them, because a non-null filter or a query
                    // of two or more characters is what led here.
                    if (filterTmp != null) sql.append(" AND ")
                }
                if (filterTmp != null) {
                    sql.append(DbHelper.filterSql("t.", filterTmp.filterInfo))
                }
                // Grouping by template id collapses the duplicate rows that the group joins
                // produce for a template in several groups.
                sql.append(" group by t.")
                    .append("_id")
                if (keywordsArg != null) {
                    // Templates whose keywords contain the query come first, in order of earliest
                    // position; those matched only through the OR keyword filters have instr 0 and
                    // go last.
                    sql.append(" order by CASE WHEN instr = 0 THEN 1 ELSE 0 END, instr")
                }
                sql.append(';')

                // The query is bound twice, in placeholder order: first as typed for instr in the
                // select list, then escaped for LIKE in the where clause. The array must match the
                // number of "?" in the SQL.
                val dbArgs = if (keywordsArg != null) {
                    // Two arguments match the two "?" placeholders, which exist only when
                    // keywordsArg is set; otherwise no arguments are passed.
                    arrayOf(queryStr!!, keywordsArg)
                } else {
                    null
                }

                val db = dbHelper.openHelper.readableDatabase
                db.rawQuery(sql.toString(), dbArgs).use { cursor ->
                    if (!cursor.isClosed && cursor.moveToFirst()) {
                        // Column positions are resolved once for the whole cursor rather than per
                        // row.
                        val columnIndex = ColumnIndex.Fx(cursor)
                        val columnGroup = cursor.getColumnIndex("group_name")
                        // Presized to the row count, since one result is added per row.
                        val ret = ArrayList<TypedContent>(cursor.count)
                        do {
                            val model = TemplateModel(dbHelper.config, cursor, columnIndex)
                            ret.add(SearchResultModel(model, cursor.getString(columnGroup)))
                        } while (cursor.moveToNext())
                        ret
                    } else {
                        emptyList<TypedContent>()
                    }
                }
            }

            // Views are touched only on the main thread; the isActive check drops results from a
            // search cancelled during the database work.
            withContext(Dispatchers.Main) {
                if (!isActive) return@withContext
                resetState()

                listAdapter!!.apply {
                    this.items = items
                    this.query = query
                    refresh(-1, -1)
                }

                // With no items the list is hidden and the empty view shown instead.
                if (listAdapter!!.itemCount <= 0) {
                    recyclerView.visibility = View.INVISIBLE
                    emptyView.visibility = View.VISIBLE
                }

                // groupAdapter is attached only the first time results arrive.
                if (recyclerView.adapter == null) {
                    recyclerView.adapter = groupAdapter
                }
            }
        }

    }

    /**
     * Results and counts depend on config data, so a config change repeats the current query
     * unless the fragment is already dead.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handle(event: ConfigSettingsChangedEvent) {
        if (UtilsCommon.isDead(this)) return

        search(mLastTrimmedText)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val context = requireContext()
        EventBusUtils.register(this)

        // Restores the filter after recreation; it is null on first creation.
        filterModel = savedInstanceState?.getParcelable<SearchFilterModel>(FILTER_MODEL_KEY)

        filterText.setOnClickListener(FilterClickListener(this))

        listAdapter = FxSearchListAdapter(context, ResultClickListener(this, context))
        // Both adapters must exist before showFilter, because it starts a search whose result step
        // dereferences listAdapter.
        groupAdapter = GroupRecyclerViewAdapter(TAG, listOf(listAdapter!!))

        showFilter(filterModel)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Saved under the same key that onViewCreated reads back.
        outState.putParcelable(FILTER_MODEL_KEY, filterModel)
    }

    companion object {
        val TAG: String = KtUtils.getTag2(FxSearchFragment::class)
        const val FILTER_MODEL_KEY = "filterModel"
        const val MIN_QUERY_LENGTH = 2
    }
}
