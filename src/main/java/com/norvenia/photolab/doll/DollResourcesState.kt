package com.norvenia.photolab.doll

/** What the doll screens show: the resources once loaded, a load in progress (with what is at hand) or its error. */
class DollResourcesState(@JvmField val status: Status, @JvmField val data: Any?, @JvmField val error: Throwable?) {
    enum class Status { SUCCESS, ERROR, LOADING }

    companion object {
        @JvmStatic
        fun success(data: Any?) = DollResourcesState(Status.SUCCESS, data, null)

        @JvmStatic
        fun loading(data: Any?) = DollResourcesState(Status.LOADING, data, null)
    }
}
