/*
 * Copies the eight @State fields of CompositionPostActivity into and out of a saved-instance
 * Bundle, chaining to the BaseActivity bundler so the parent's state travels in the same Bundle.
 * save writes the parent's entries first and then these fields. restore reads these fields first
 * and then hands the Bundle to the parent. Every key goes through one helper built with this
 * class's qualified name as its prefix.
 */
package com.norvenia.photolab.activities

import android.os.Bundle

import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.models.CompositionModel
import com.norvenia.photolab.models.TemplateModel

import icepick.Bundler
import icepick.Injector

// Generated code from Icepick. Do not modify!
open class `CompositionPostActivity$$Icepick`<T : CompositionPostActivity> : `BaseActivity$$Icepick`<T>() {

    companion object {
        /**
         * Shared by every instance and passed to the helper; no shown code adds an entry.
         */
        private val BUNDLERS = HashMap<String, Bundler<*>>()
        private val helper = Injector.Helper("com.norvenia.photolab.activities.CompositionPostActivity\$\$Icepick.", BUNDLERS)
    }

    override fun restore(target: T, state: Bundle?) {
        // A null Bundle means nothing was saved, so the fields keep their defaults and the parent
        // restore is skipped as well.
        if (state == null) return
        target.mTemplate = helper.getParcelable(state, "mTemplate") as TemplateModel?
        target.mProcessingResult = helper.getParcelable(state, "mProcessingResult") as ProcessingResultEvent?
        target.mInputSessionId = helper.getDouble(state, "mInputSessionId")
        target.mCreatedComposition = helper.getParcelable(state, "mCreatedComposition") as CompositionModel?
        target.mFrom = helper.getString(state, "mFrom")
        target.mCollageExtras = helper.getBundle(state, "mCollageExtras")
        target.mDescription = helper.getString(state, "mDescription")
        target.mShareWithoutLogin = helper.getBoolean(state, "mShareWithoutLogin")
        super.restore(target, state)
    }

    override fun save(target: T, state: Bundle) {
        // Parent entries are written before this class's, the reverse of the order in restore.
        super.save(target, state)
        helper.putParcelable(state, "mTemplate", target.mTemplate)
        helper.putParcelable(state, "mProcessingResult", target.mProcessingResult)
        helper.putDouble(state, "mInputSessionId", target.mInputSessionId)
        helper.putParcelable(state, "mCreatedComposition", target.mCreatedComposition)
        helper.putString(state, "mFrom", target.mFrom)
        helper.putBundle(state, "mCollageExtras", target.mCollageExtras)
        helper.putString(state, "mDescription", target.mDescription)
        helper.putBoolean(state, "mShareWithoutLogin", target.mShareWithoutLogin)
    }
}
