/*
 * Picks the view class that renders an annotation from its type string. Each branch passes the
 * same context, video view, time map and listener to its constructor, and unknown types fail.
 */
package com.brightcove.player.interactivity.view

import android.content.Context

import com.brightcove.player.interactivity.models.Annotation
import com.brightcove.player.interactivity.models.Time
import com.brightcove.player.view.BaseVideoView

internal class AnnotationViewFactory private constructor() {

    companion object {
        fun createAnnotationView(context: Context, annotation: Annotation?,
                                 baseVideoView: BaseVideoView?, annotationMap: Map<String, Time>?,
                                 listener: AnnotationViewListener): AnnotationView? {
            // Matching ignores case, so a type of "Image" becomes "IMAGE". A null annotation or
            // type gives a null subject, which matches no branch.
            when(annotation?.type?.uppercase()) {
                "HOTLINK" -> {
                    return AnnotationTransparentView(context, annotation, baseVideoView, annotationMap, listener)
                }
                "IMAGE" -> {
                    return AnnotationImageView(context, annotation, baseVideoView, annotationMap, listener)
                }
                "POP" -> {
                    return AnnotationTextView(context, annotation, baseVideoView, annotationMap, listener)
                }
                "ONTIME" -> {
                    return AnnotationTimeView(context, annotation, baseVideoView, annotationMap, listener)
                }
            }
            // Reached for null input or any unlisted type, so this method never actually returns
            // null.
            throw IllegalArgumentException("Invalid Annotation Type")
        }
    }
}
