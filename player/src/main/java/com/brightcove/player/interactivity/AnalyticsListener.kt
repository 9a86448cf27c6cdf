/*
 * Callbacks for annotation lifecycle and interaction, plus playback events that are handed over as
 * raw Event objects.
 */
package com.brightcove.player.interactivity

import com.brightcove.player.event.Event
import com.brightcove.player.interactivity.models.Annotation

interface AnalyticsListener {
    fun onJumpToVideoTime(annotation: Annotation)
    fun onOpenUrl(annotation: Annotation)
    fun onAnnotationRemoved(annotation: Annotation)
    fun onAnnotationDisplayed(annotation: Annotation)
    fun onAnnotationTapped(annotation: Annotation)
    fun onPlay(event: Event)
    fun onPlayerView(event: Event)
    fun onResume(event: Event)
    fun onSeek(event: Event)
}
