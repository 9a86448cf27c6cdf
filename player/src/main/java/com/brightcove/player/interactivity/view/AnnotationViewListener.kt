/*
 * Callbacks an annotation view uses to report a time jump, a URL to open, or a tap.
 */
package com.brightcove.player.interactivity.view

import com.brightcove.player.interactivity.models.Annotation

interface AnnotationViewListener {
    fun onJumpToVideoTime(annotation: Annotation)
    fun onOpenURL(annotation: Annotation)
    fun onAnnotationTapped(annotation: Annotation)
}
