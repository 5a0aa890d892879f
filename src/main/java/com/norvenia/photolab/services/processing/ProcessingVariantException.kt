package com.norvenia.photolab.services.processing

/** The server answered the task with variants of the result to choose from. */
class ProcessingVariantException(@JvmField val processorState: ProcessorState) : Exception()
