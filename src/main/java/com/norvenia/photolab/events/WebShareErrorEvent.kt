/*
 * Pairs a timestamp with a throwable, both exposed as Java fields.
 */
package com.norvenia.photolab.events

class WebShareErrorEvent(@JvmField val timestamp: Double, @JvmField val exception: Throwable)
