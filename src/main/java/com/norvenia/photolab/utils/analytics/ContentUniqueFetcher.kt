package com.norvenia.photolab.utils.analytics

/** The content ids already seen, by key (a feed type, a screen). */
class ContentUniqueFetcher {

    @JvmField
    val viewedIds = HashMap<Any?, MutableSet<Any?>>()

    /** True when the id was not seen under this key before. */
    @Synchronized
    fun add(key: Any?, id: Any?): Boolean = viewedIds.getOrPut(key) { HashSet() }.add(id)
}
