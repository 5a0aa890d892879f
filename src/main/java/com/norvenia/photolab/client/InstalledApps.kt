/*
 * Wraps a list of strings in one data-class value, which gives it structural equality and copy.
 */
package com.norvenia.photolab.client

data class InstalledApps(
    val apps: List<String>
)
