/*
 * A loader that does no work of its own: whenever it starts or is forced to load, it delivers the
 * URL and timeout pair it was built with.
 */
package com.norvenia.photolab.loaders

import android.content.Context
import android.util.Pair

import androidx.loader.content.Loader

class FakeWebTabLoader(context: Context, @JvmField val urlTimeout: Pair<String?, Int?>) : Loader<Pair<String?, Int?>>(context) {

    override fun onForceLoad() {
        super.onForceLoad()
        deliverResult(urlTimeout)
    }

    override fun onStartLoading() {
        super.onStartLoading()
        deliverResult(urlTimeout)
    }

}
