package com.norvenia.kbd.activities

import com.norvenia.photolab.models.StubModel

class KbdResultActivity {
    companion object {
        /** The template that photos picked outside an effect are processed under. */
        @JvmField
        val STUB_MODEL = StubModel(0L, "stub", "")
    }
}
