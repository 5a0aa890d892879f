/*
 * Holds a processing run's time, with an optional image and optional result event.
 */
package com.norvenia.photolab.services.opeprocessor

import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.models.SizedImageUri

data class ProcessOutput(val time: Long, val image: SizedImageUri?, val resultEvent: ProcessingResultEvent?)
