/*
 * Callbacks an app registers to learn when annotations are shown, removed or tapped, and when
 * their jump or link actions fire.
 */
package com.brightcove.player.interactivity

import com.brightcove.player.interactivity.models.Annotation

interface AnnotationsListener {
    fun onAnnotationDisplayed(annotation: Annotation)
    fun onAnnotationRemoved(annotation: Annotation)
    fun onAnnotationTapped(annotation: Annotation)
    fun onJumpToVideoTime(annotation: Annotation)
    fun onOpenURL(annotation: Annotation)
}
