/*
 * Loads a list of typed content through a ContentCursorLoader and passes it to the base class's
 * setContentList. loadContent packs the type, id and legacy id into a bundle that onCreateLoader
 * unpacks. Results are applied only while the fragment is alive and the loader id still matches
 * the current type and id.
 */
package com.norvenia.photolab.fragments

import android.os.Bundle
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.norvenia.photolab.loaders.ContentCursorLoader
import com.norvenia.photolab.models.TypedContent
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.stickers.utils.UtilsCommon

class ContentListFragment : AbsContentListFragment(), LoaderManager.LoaderCallbacks<List<TypedContent>> {

    override fun loadContent() {
        val args = Bundle()
        args.putInt("content_type", contentType)
        args.putInt("content_id", contentId)
        args.putString("legacy_id", legacyId)

        // The loader id is the bitwise OR of type and id, so type 1 with id 2 gives 3, the same as
        // type 3 with id 0; initLoader reuses any existing loader with that id.
        loaderManager.initLoader(contentType or contentId, args, this)
    }

    override fun onCreateLoader(id: Int, bundle: Bundle?): Loader<List<TypedContent>> {
        return ContentCursorLoader(
            requireContext(),
            bundle!!.getInt("content_type"),
            bundle.getInt("content_id"),
            bundle.getString("legacy_id")
        )
    }

    override fun onLoadFinished(cursorLoader: Loader<List<TypedContent>>, list: List<TypedContent>?) {
        if (UtilsCommon.isDead(this)) return

        // The id is recomputed from the current fields, so a result whose id no longer matches is
        // ignored, and so is a null list.
        if (cursorLoader.id == contentType or contentId && list != null) {
            setContentList(list)
        }
    }

    override fun onLoaderReset(cursorLoader: Loader<List<TypedContent>>) {
        // Clears the shown list when the loader's data is reset.
        setContentList(null)
    }

    companion object {
        @JvmField
        val TAG = KtUtils.getTag2(ContentListFragment::class)
    }
}
