package com.norvenia.photolab

import android.app.Application

/** The application. Runnables to run when the app comes to the foreground or leaves it are kept here. */
open class PhotoLab : Application() {

    companion object {
        @JvmField
        val appStartCallbacks: MutableList<Runnable> = ArrayList()

        @JvmField
        val appStopCallbacks: MutableList<Runnable> = ArrayList()
    }
}
