/*
 * Saves and restores the three @State pending-selection fields of CameraPhotoChooserActivity in a
 * Bundle through Icepick's helper, chaining to the base activity's own saver. Keys must match
 * between save and restore.
 */
package com.norvenia.camera.activities

import android.net.Uri
import android.os.Bundle
import com.norvenia.photolab.activities.`BaseActivity$$Icepick`
import icepick.Bundler
import icepick.Injector
import java.util.HashMap

open class `CameraPhotoChooserActivity$$Icepick`<T : CameraPhotoChooserActivity?> :
    `BaseActivity$$Icepick`<T>() {
    override fun restore(target: T, savedInstanceState: Bundle?) {
        // With no saved bundle the fields keep their defaults and the base restore is skipped as
        // well.
        if (savedInstanceState == null) {
            return
        }
        target!!.mPendingSelectedUri = H.getParcelable(
            savedInstanceState,
            "mPendingSelectedUri"
        ) as Uri?
        target.mPendingSelectedSource = H.getString(
            savedInstanceState,
            "mPendingSelectedSource"
        )
        target.mIsLastFacingFront = H.getBoolean(savedInstanceState, "mIsLastFacingFront")
        super.restore(target, savedInstanceState)
    }

    override fun save(target: T, outState: Bundle) {
        // The base fields are written first and these three after, in the reverse order of
        // restore.
        super.save(target, outState)
        H.putParcelable(outState, "mPendingSelectedUri", target!!.mPendingSelectedUri)
        H.putString(outState, "mPendingSelectedSource", target.mPendingSelectedSource)
        H.putBoolean(outState, "mIsLastFacingFront", target.mIsLastFacingFront)
    }

    companion object {
        private val BUNDLERS: MutableMap<String, Bundler<*>> = HashMap()
        /**
         * The helper prefixes each key with this class name, so these entries cannot collide with
         * other savers' keys.
         */
        private val H = Injector.Helper(
            "com.norvenia.camera.activities.CameraPhotoChooserActivity\$\$Icepick.", BUNDLERS
        )
    }
}
