/*
 * Records and removes entries in the history_models table in background coroutines, keying each
 * row by model id plus a type code. Both operations get the shared instance from the given
 * context, write through its writable database, and then notify observers of historyUri so they
 * can reload. Putting an entry again raises its new_count, refreshes its date and clears its
 * hidden flag by replacing the row. Composition entries also store a JSON document of the model,
 * and a failed serialization cancels the whole put.
 */
package com.norvenia.photolab.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.util.Log
import com.norvenia.photolab.models.CompositionModel
import com.norvenia.photolab.models.CompositionModelToDoc
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.singleton.SingletonHolder1
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class HistorySource private constructor(context: Context) {

    /**
     * The application context is kept instead of the caller's, so the singleton does not hold on
     * to an activity. It serves serialization, analytics and content resolver notifications.
     */
    private val appContext: Context = context.applicationContext

    private val db: DbImpl = DbImpl.getInstance(context)

    /**
     * Instances come only through getInstance(context), which receives the private constructor as
     * its factory.
     */
    companion object : SingletonHolder1<HistorySource, Context>(::HistorySource) {

        val TAG: String = KtUtils.getTag(HistorySource::class)

        val historyUri: Uri = Utils.buildUri("history")

        // values for the history_models.type field
        const val TYPE_TEMPLATE = 1
        const val TYPE_COMPOSITION = 2

        @JvmStatic
        fun putAsync(context: Context, templateModel: TemplateModel) {
            GlobalScope.launch(Dispatchers.Default) {
                val source = getInstance(context)
                val db = source.db.writableDatabase
                // A CompositionModel is stored with type 2 and any other model with type 1, so the
                // same id can have one row of each type.
                val itemType = if (templateModel is CompositionModel) TYPE_COMPOSITION else TYPE_TEMPLATE
                // This stays 0 when no row matches, so a first put writes new_count 1, while a row
                // holding 3 is rewritten with 4.
                var oldCount = 0
                val where = "_id == ? and type == ?"
                val whereArgs = arrayOf("" + templateModel.id, "" + itemType)
                db.query(
                    "history_models",
                    arrayOf("new_count"),
                    where,
                    whereArgs, null, null, null
                )
                    ?.use {
                        if (it.moveToFirst()) {
                            oldCount = it.getInt(0)
                        }
                    }

                val cv = ContentValues(5)
                cv.put("_id", templateModel.id)
                cv.put("type", itemType)

                cv.put("new_count", oldCount + 1)

                cv.put("date", DbHelper.getCurrentDate())
                if (templateModel is CompositionModel) {
                    // On a serialization error nothing is written and no change is notified. The
                    // error is only logged and reported to analytics.
                    try {
                        val json = CompositionModelToDoc.toJsonDoc(source.appContext, templateModel)
                        cv.put("data", json)
                    } catch (e: Throwable) {
                        Log.w(TAG, "serialize failed", e)
                        AnalyticsUtils.logException(e, source.appContext)
                        return@launch
                    }
                }
                // Every put writes is_hidden 0, so putting an entry that was hidden makes it
                // visible again.
                cv.put("is_hidden", 0)
                val replaceId = db.insertWithOnConflict(
                    "history_models", null,
                    cv, SQLiteDatabase.CONFLICT_REPLACE
                ) //it will delete the row on conflict. and will insert the new row
                // The notification follows the write, so observers that query again see the new
                // row.
                source.appContext.contentResolver.notifyChange(historyUri, null)
            }
        }

        @JvmStatic
        fun deleteAsync(context: Context, templateModel: TemplateModel) {
            GlobalScope.launch(Dispatchers.Default) {
                val source = getInstance(context)
                val db = source.db.writableDatabase
                val itemType = if (templateModel is CompositionModel) TYPE_COMPOSITION else TYPE_TEMPLATE
                val where = "_id == ? and type == ?"
                val whereArgs = arrayOf("" + templateModel.id, "" + itemType)
                // Only the row of the matching type is removed. Observers are notified even when
                // no row matched.
                db.delete("history_models", where, whereArgs)
                source.appContext.contentResolver.notifyChange(historyUri, null)
            }
        }
    }

}
