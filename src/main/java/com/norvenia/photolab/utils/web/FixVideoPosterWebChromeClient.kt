package com.norvenia.photolab.utils.web

import android.graphics.Bitmap
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

/** Shows no default poster (a grey play icon) on a page's videos; page console lines go to the log. */
class FixVideoPosterWebChromeClient(private val tag: String) : WebChromeClient() {

    override fun getDefaultVideoPoster(): Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        Log.d(tag, consoleMessage.message())
        return true
    }
}
