// Stands in for LocalNotificationHelper.kt (local notifications, step 14), which is on the left-out
// list until the classes its worker needs exist: the members processing uses. It keeps the
// session's result data and schedules nothing; this file goes when step 14 brings the real one in.
package com.norvenia.photolab.notifications

import android.content.Context
import com.norvenia.photolab.utils.singleton.SingletonHolder1

class LocalNotificationHelper private constructor(appContext: Context) {

    companion object : SingletonHolder1<LocalNotificationHelper, Context>(::LocalNotificationHelper)

    val context: Context = appContext.applicationContext

    var processingResultData: ProcessingResultData? = null

    fun scheduleNotifications(event: String, resultData: ProcessingResultData) {
    }
}
