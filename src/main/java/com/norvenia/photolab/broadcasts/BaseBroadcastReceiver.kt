/*
 * Common base type for receivers; adds nothing to BroadcastReceiver.
 */
package com.norvenia.photolab.broadcasts

import android.content.BroadcastReceiver

abstract class BaseBroadcastReceiver : BroadcastReceiver()
