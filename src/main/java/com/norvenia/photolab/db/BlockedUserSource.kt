package com.norvenia.photolab.db

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.norvenia.photolab.client.CompositionAPI
import com.norvenia.photolab.client.Profile
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.singleton.SingletonHolder1

class BlockedUserSource private constructor(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("blocked_user_source", Context.MODE_PRIVATE)

    /**
     * Stored as comma-separated ids; one unparsable entry makes the whole list empty and is
     * reported.
     */
    var blockedUserIds: List<Int> = runCatching {
        prefs.getString(KEY, null)?.split(',')?.map { it.toInt() } ?: emptyList()
    }.getOrElse { t ->
        t.printStackTrace()
        AnalyticsUtils.logException(t, context)
        return@getOrElse emptyList()
    }

    init {
        Log.i(TAG,   "loaded: $blockedUserIds")
    }

    suspend fun putAsync(ids: List<Int>) {
        // E.g. [3, 7] is saved as "3,7", the format parsed at load.
        prefs.edit().putString(KEY, ids.joinToString(",")).commit()
        Log.i(TAG,  "commit: $ids");
    }

    companion object : SingletonHolder1<BlockedUserSource, Context>(::BlockedUserSource) {

        private const val KEY = "users"

        private val TAG = KtUtils.getTag2(BlockedUserSource::class)

        private fun Context.getSource(): BlockedUserSource = BlockedUserSource.getInstance(this)

        @JvmStatic
        fun isBlockedUser(context: Context, id: Int): Boolean {
            // The current user's own id never counts as blocked.
            return Profile.getUserId(context) != id && context.getSource().blockedUserIds.contains(id)
        }

        fun isDocBlocked(context: Context, doc: CompositionAPI.Doc): Boolean {
            // Docs with no user or uid are never blocked.
            return doc.user?.uid?.let { isBlockedUser(context, it) } ?: false
        }
    }
}
