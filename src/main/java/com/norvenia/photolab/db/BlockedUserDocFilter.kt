/*
 * A predicate over docs that is true when the doc's author is blocked, per BlockedUserSource.
 */
package com.norvenia.photolab.db

import android.content.Context
import com.norvenia.photolab.client.CompositionAPI

internal class BlockedUserDocFilter(private val context: Context) : (CompositionAPI.Doc) -> Boolean {

    override fun invoke(doc: CompositionAPI.Doc): Boolean = BlockedUserSource.isDocBlocked(context, doc)
}
