/*
 * Quiz block nested under Properties.quiz; Gson writes the private submit flag.
 */
package com.brightcove.player.analytics

data class Quiz (private val submit : Boolean = false) { }
