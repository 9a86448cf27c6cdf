/*
 * Callbacks for what an annotation triggers; URL and time arrive as strings.
 */
package com.brightcove.player.interactivity

interface AnnotationActions {
    fun openURL(url: String)
    fun onTapped()
    fun jumpToVideoTime(time: String)
}
