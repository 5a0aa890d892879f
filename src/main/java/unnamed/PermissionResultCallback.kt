/*
 * Takes a multiple-permission result, logs it, forwards it once to the helper's pending
 * resultCallback, then clears that callback.
 */
package unnamed

import android.util.Log
import androidx.activity.result.ActivityResultCallback
import com.norvenia.photolab.utils.PermissionHelper

class PermissionResultCallback(
    val helper: PermissionHelper
) : ActivityResultCallback<Map<String, Boolean>> {

    override fun onActivityResult(map: Map<String, Boolean>) {
        Log.i(PermissionHelper.TAG, "onRequestPermissionsResult: $map")
        helper.resultCallback?.onActivityResult(map)
        // After clearing, a later result is only logged unless a new callback has been set.
        helper.resultCallback = null
    }
}
