package com.norvenia.photolab.doll

/**
 * What the doll screens show: the style rows (data) with the layout's result once processed, a
 * load in progress (with what is at hand) or its error.
 */
class DollResourcesState(@JvmField val status: Status, @JvmField val data: Any?, @JvmField val result: Any?, @JvmField val error: Throwable?) {
    enum class Status { SUCCESS, LOADING, ERROR }

    companion object {
        @JvmStatic
        @JvmOverloads
        fun success(data: Any?, result: Any? = null) = DollResourcesState(Status.SUCCESS, data, result, null)

        @JvmStatic
        fun loading(data: Any?) = DollResourcesState(Status.LOADING, data, null, null)

        @JvmStatic
        fun error(data: Any?, error: Throwable) = DollResourcesState(Status.ERROR, data, null, error)
    }
}
