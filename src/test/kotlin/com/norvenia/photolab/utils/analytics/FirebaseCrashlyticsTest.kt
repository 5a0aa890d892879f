package com.norvenia.photolab.utils.analytics

import org.junit.Assert.assertTrue
import org.junit.Test

class FirebaseCrashlyticsTest {

    @Test
    fun sendingUnsentReportsKeepsCollectionOn() {
        FirebaseCrashlytics().sendUnsentReports()
        assertTrue(com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled)
    }
}
