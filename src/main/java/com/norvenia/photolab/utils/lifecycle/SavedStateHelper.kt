package com.norvenia.photolab.utils.lifecycle

import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Keeps a helper's state across recreation in its owner's saved state, under the tag. The state
 * is restored when the owner starts, before results of activities it launched are delivered.
 */
abstract class SavedStateHelper(owner: ActivityOrFragment, private val tag: String) {
    init {
        val registry = owner.savedStateRegistry
        registry.unregisterSavedStateProvider(tag)
        registry.registerSavedStateProvider(tag) { saveState() }
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(lifecycleOwner: LifecycleOwner) {
                lifecycleOwner.lifecycle.removeObserver(this)
                registry.consumeRestoredStateForKey(tag)?.let { restoreState(it) }
            }
        })
    }

    abstract fun saveState(): Bundle

    abstract fun restoreState(state: Bundle)
}
