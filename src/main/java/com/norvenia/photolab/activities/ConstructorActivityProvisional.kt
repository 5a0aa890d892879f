// Stands in for ConstructorActivity (the constructor flow, step 17): the screen's class with the
// intent builder that processing's notification uses. This file goes when step 17 writes it.
package com.norvenia.photolab.activities

import android.content.Context
import android.content.Intent

open class ConstructorActivity : ToolbarActivity() {
    companion object {
        @JvmStatic
        fun getCleanIntent(context: Context): Intent = Intent(context, ConstructorActivity::class.java)
    }
}
