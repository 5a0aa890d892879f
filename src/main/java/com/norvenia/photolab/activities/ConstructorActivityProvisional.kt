// Stands in for ConstructorActivity (the constructor screen, step 17): the intent builder that the
// profile feed calls. This file goes when step 17 writes ConstructorActivity.
package com.norvenia.photolab.activities

import android.content.Context
import android.content.Intent

open class ConstructorActivity : ToolbarActivity() {
    companion object {
        @JvmStatic
        fun buildIntent(context: Context): Intent = Intent(context, ConstructorActivity::class.java)
    }
}
