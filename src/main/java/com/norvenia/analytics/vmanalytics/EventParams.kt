package com.norvenia.analytics.vmanalytics

/**
 * The named values of one analytics event, in the order they were put. A null value is kept here
 * and left out when the event is sent.
 */
class EventParams {

    @JvmField
    val params = LinkedHashMap<String, String?>()

    inner class Builder {

        val eventParams: EventParams get() = this@EventParams

        fun putString(key: String, value: String?): Builder {
            params[key] = value
            return this
        }

        fun putInteger(key: String, value: Int): Builder = putString(key, value.toString())

        fun putBoolean(key: String, value: Boolean): Builder = putString(key, if (value) "1" else "0")

        fun build(): EventParams = this@EventParams
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = EventParams().Builder()
    }
}
