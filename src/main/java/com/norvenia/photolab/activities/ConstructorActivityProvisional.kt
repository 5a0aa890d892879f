// Stands in for ConstructorActivity (the constructor screen, step 17): the intent builders that the
// profile feed and processing's notification call. This file goes when step 17 writes ConstructorActivity.
package com.norvenia.photolab.activities

import android.content.Context
import android.content.Intent

open class ConstructorActivity : ToolbarActivity() {
    companion object {
        @JvmStatic
        fun buildIntent(context: Context): Intent = Intent(context, ConstructorActivity::class.java)

        @JvmStatic
        fun getCleanIntent(context: Context): Intent = Intent(context, ConstructorActivity::class.java)
    }
}
