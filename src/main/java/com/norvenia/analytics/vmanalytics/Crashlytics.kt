/*
 * Declares a crash-reporting interface for exceptions, log lines, sending unsent reports, a user
 * id and custom keys, with a stub that ignores every call. Holder keeps one stub instance and a
 * nullable implementation slot.
 */
package com.norvenia.analytics.vmanalytics

interface Crashlytics {

    fun recordException2(throwable: Throwable)

    fun log2(message: String)

    fun sendUnsentReports()

    fun setUserId2(identifier: String)

    fun setCustomIntKey(key: String, value: Int);

    fun setCustomKey2(key: String, value: String);

    object Holder {

        @JvmField
        var stubCrashlytics: StubCrashlytics = StubCrashlytics()

        @JvmField
        @Volatile
        var impl: Crashlytics? = null
    }

    open class StubCrashlytics : Crashlytics {

        override fun recordException2(throwable: Throwable) = Unit

        override fun log2(message: String) = Unit

        override fun sendUnsentReports() = Unit

        override fun setUserId2(identifier: String) = Unit

        override fun setCustomIntKey(key: String, value: Int) = Unit

        override fun setCustomKey2(key: String, value: String) = Unit
    }
}
