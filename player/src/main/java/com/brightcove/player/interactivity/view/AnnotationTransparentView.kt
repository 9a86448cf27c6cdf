/*
 * A LinearLayout overlay that draws a translucent outlined box over the video, sized and
 * positioned from an annotation's popcorn properties. It serves as a tap target with no content of
 * its own. Construction tags the view, computes size and layout params from the video view, sets
 * the box background and wires an optional click handler. A tap seeks, then opens the link, then
 * reports the tap, and each listener callback needs both a listener and an annotation. getView
 * constructs a new copy each time.
 */
package com.brightcove.player.interactivity.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.LinearLayout
import com.brightcove.player.interactivity.AnnotationActions
import com.brightcove.player.interactivity.models.Annotation
import com.brightcove.player.interactivity.models.Time
import com.brightcove.player.interactivity.util.getAnnotationTime
import com.brightcove.player.interactivity.util.getCalculateSize
import com.brightcove.player.interactivity.util.getScreenLayoutParams
import com.brightcove.player.interactivity.util.goToLink
import com.brightcove.player.interactivity.util.jumpTo
import com.brightcove.player.interactivity.util.logNullValues
import com.brightcove.player.view.BaseVideoView

@SuppressLint("ViewConstructor")
class AnnotationTransparentView(
        private val context: Context,
        private val annotation: Annotation?,
        private val baseVideoView: BaseVideoView?,
        private val annotationsMap: Map<String, Time>?,
        private val listener: AnnotationViewListener?
) : LinearLayout(context), AnnotationActions, AnnotationView {

    /**
     * Without an annotation no background, params or click handler are set.
     */
    constructor(context: Context) : this(context, null, null, null, null)

    init {
        initTransparentView(annotation, baseVideoView)
    }

    private fun initTransparentView(annotation: Annotation?, brightcoveVideoView: BaseVideoView?) {
        this.tag = annotation?.id
        id = generateViewId()
        annotation?.properties?.popcorn?.also { popcorn ->
            annotation.id?.let { popcorn.logNullValues(AnnotationTransparentView::class.java.simpleName, it) }

            // With no video view, size and params stay null and layoutParams is assigned null.
            val size = brightcoveVideoView?.let { it.getCalculateSize(popcorn.width, popcorn.height) }
            val params = brightcoveVideoView?.let {
                it.getScreenLayoutParams(popcorn.top, popcorn.left, size?.first, size?.second)
            }
            layoutParams = params
            // The fill is grey at alpha 100 of 255 (about 39% opaque), with a 5 pixel white stroke
            // at the same alpha tracing the box's edge.
            background = GradientDrawable().apply {
                setColor(Color.argb(100, 105, 105, 105))
                setStroke(5, Color.argb(100, 255, 255, 255))
            }

            popcorn.onClick?.also {
                // Both actions run when both targets are set, and onAnnotationTapped always comes
                // last.
                setOnClickListener { view ->
                    it.gotoTrack?.also { jumpToVideoTime(it) }
                    it.gotoLink?.also { openURL(it) }
                    onTapped()
                }
            }
        }
    }

    /**
     * The copy reruns init, so it has a different generated id but the same tag.
     */
    override fun getView(): View {
        return AnnotationTransparentView(context, annotation, baseVideoView, annotationsMap, listener)
    }

    override fun onTapped() {
        listener?.also { annotation?.let { listener.onAnnotationTapped(it) } }
    }

    override fun jumpToVideoTime(time: String) {
        // The time is resolved via annotationsMap. The seek is skipped without a video view, but
        // the listener is still told.
        val jumpTo = time.getAnnotationTime(annotationsMap)
        baseVideoView?.also { it.jumpTo(jumpTo) }
        listener?.also { annotation?.also { listener.onJumpToVideoTime(it) } }
    }

    override fun openURL(url: String) {
        // The link is handed to goToLink before onOpenURL is reported.
        url.goToLink(context)
        listener?.also { annotation?.also { listener.onOpenURL(it) } }
    }
}
