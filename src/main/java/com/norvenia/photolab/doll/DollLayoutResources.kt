package com.norvenia.photolab.doll

import com.norvenia.photolab.events.ProcessingResultEvent

/** The user's photo processed into a doll layout. */
class DollLayoutResources(@JvmField val resultEvent: ProcessingResultEvent)
