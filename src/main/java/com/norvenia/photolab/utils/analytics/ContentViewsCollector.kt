package com.norvenia.photolab.utils.analytics

import android.content.Context
import java.util.ArrayDeque
import androidx.fragment.app.Fragment

/**
 * Collects the ids of content shown on a screen, each once, and hands them to the resolver as one
 * comma-separated list on flush or once maxSize are queued. With namedFetcher the ids are unique
 * within the collector of this name, otherwise within the process-wide unique fetcher.
 */
class ContentViewsCollector<K, V>(
    private val maxSize: Int,
    private val name: String,
    private val resolver: SendResolver<K, V>,
    private val namedFetcher: Boolean
) {
    interface SendResolver<K, V> {
        fun sendViews(idList: StringBuilder)
    }

    @JvmField
    val queue = ArrayDeque<V>()
    private var active = false

    val context: Context? get() = (resolver as? Fragment)?.context

    fun setActive(active: Boolean) {
        this.active = active
    }

    fun add(key: K, id: V) {
        val context = context ?: return
        if (!active) return
        val fetcher = if (namedFetcher) AnalyticsWrapper.getCollector(name) else AnalyticsWrapper.getUniqueFetcher(context)
        if (fetcher.add(key, id)) queue.add(id)
        if (queue.size >= maxSize) flush()
    }

    fun flush() {
        if (queue.isEmpty()) return
        val idList = StringBuilder()
        for (id in queue) {
            if (idList.isNotEmpty()) idList.append(',')
            idList.append(id)
        }
        queue.clear()
        resolver.sendViews(idList)
    }
}
