/*
 * Keeps a connectivity receiver registered only while this LiveData has active observers and
 * unregisters it when the last one goes inactive. Each broadcast re-reads the state through
 * UtilsCommon.isOnline rather than from the intent.
 */
package com.norvenia.photolab.broadcasts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.norvenia.stickers.utils.UtilsCommon

/** Whether the device is online, sent again on each connectivity broadcast while observed. */
class ConnectionLiveData(context: Context) : LiveData<Boolean>() {

    /**
     * The application context keeps the registration from holding an Activity.
     */
    private val appContext = context.applicationContext

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // onReceive runs on the main thread here, so the synchronous value setter may be used.
            value = UtilsCommon.isOnline(appContext)
        }
    }

    @Suppress("DEPRECATION")
    override fun onActive() {
        appContext.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun onInactive() {
        appContext.unregisterReceiver(receiver)
    }

    companion object {
        @JvmStatic
        fun subscribe(context: Context, owner: LifecycleOwner, observer: Observer<Boolean>) {
            // Each call makes a new instance with its own receiver; observation ends with the
            // owner's lifecycle.
            ConnectionLiveData(context).observe(owner, observer)
        }
    }
}
