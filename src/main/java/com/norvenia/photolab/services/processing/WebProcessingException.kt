package com.norvenia.photolab.services.processing

/** The server answered the task with a web page that goes on with it. */
class WebProcessingException(@JvmField val processorState: ProcessorState) : Exception()
