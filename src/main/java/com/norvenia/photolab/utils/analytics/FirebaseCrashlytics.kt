/*
 * Adapts the VMAnalytics Crashlytics interface to Firebase Crashlytics by forwarding each call to
 * FirebaseCrashlytics.getInstance() under the Firebase method name. The fully qualified name is
 * needed because this class has the same simple name.
 */
package com.norvenia.photolab.utils.analytics

import com.norvenia.analytics.vmanalytics.Crashlytics

class FirebaseCrashlytics : Crashlytics {
    override fun setCustomKey2(key: String, value: String) =
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
            .setCustomKey(key, value)

    /**
     * The Int overload of setCustomKey keeps the value typed as an integer in reports.
     */
    override fun setCustomIntKey(key: String, value: Int) =
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
            .setCustomKey(key, value)

    override fun setUserId2(identifier: String) =
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId(identifier)

    override fun log2(message: String) =
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
            .log(message)

    override fun sendUnsentReports() =
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
            .sendUnsentReports()

    override fun recordException2(throwable: Throwable) =
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(throwable)
}
