/*
 * An ImageView overlay built from one annotation's popcorn properties. Construction tags the view
 * with the annotation id, sizes and places it against the video view, passes the popcorn URL to
 * load, and wires an optional click handler. A tap runs the onClick actions in a fixed order:
 * seek, then link, then the tap callback. Each action reports to the listener only when both the
 * listener and the annotation are non-null. getView builds a fresh instance from the same
 * constructor arguments instead of returning this one.
 */
package com.brightcove.player.interactivity.view

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.ImageView
import com.brightcove.player.interactivity.AnnotationActions
import com.brightcove.player.interactivity.models.Annotation
import com.brightcove.player.interactivity.models.Time
import com.brightcove.player.interactivity.util.getAnnotationTime
import com.brightcove.player.interactivity.util.getCalculateSize
import com.brightcove.player.interactivity.util.getScreenLayoutParams
import com.brightcove.player.interactivity.util.goToLink
import com.brightcove.player.interactivity.util.jumpTo
import com.brightcove.player.interactivity.util.load
import com.brightcove.player.interactivity.util.logNullValues
import com.brightcove.player.view.BaseVideoView

@SuppressLint("ViewConstructor")
class AnnotationImageView(
        private val context: Context,
        private val annotation: Annotation?,
        private val baseVideoView: BaseVideoView?,
        private val annotationsMap: Map<String, Time>?,
        private val listener: AnnotationViewListener?
) : ImageView(context), AnnotationActions, AnnotationView {

    /**
     * With every other argument null, init sets only a null tag and a new id, and attaches no
     * click handler.
     */
    constructor(context: Context) : this(context, null, null, null, null)

    init {
        initImageViewValues(annotation, baseVideoView)
    }

    private fun initImageViewValues(annotation: Annotation?, brightcoveVideoView: BaseVideoView?) {
        this.tag = annotation?.id
        // Each instance gets its own generated id, including copies made by getView, while the tag
        // carries the shared annotation id.
        id = View.generateViewId()
        annotation?.properties?.popcorn?.also { popcorn ->
            annotation.id?.let { popcorn.logNullValues(AnnotationImageView::class.java.simpleName, it) }

            // Size and params are both null when no video view is given, so layoutParams is then
            // set to null.
            val size = brightcoveVideoView?.let { it.getCalculateSize(popcorn.width, popcorn.height) }
            val params = brightcoveVideoView?.let {
                it.getScreenLayoutParams(popcorn.top, popcorn.left, size?.first, size?.second)
            }
            layoutParams = params
            load(popcorn.url)

            popcorn.onClick?.apply {
                // If both gotoTrack and gotoLink are set, both run, so the listener receives
                // onJumpToVideoTime, then onOpenURL, then onAnnotationTapped.
                setOnClickListener { view ->
                    gotoTrack?.also { jumpToVideoTime(it) }
                    gotoLink?.also { openURL(it) }
                    onTapped()
                }
            }

        }
        // Runs even when the annotation has no popcorn properties.
        bringToFront()
    }

    /**
     * The new instance repeats init, so it gets a new id and its own click handler.
     */
    override fun getView(): View = AnnotationImageView(context, annotation, baseVideoView, annotationsMap, listener)

    override fun onTapped() {
        listener?.also { annotation?.let { listener.onAnnotationTapped(it) } }
    }

    override fun jumpToVideoTime(time: String) {
        // The time string is resolved against annotationsMap. The listener is still notified when
        // baseVideoView is null and no seek happens.
        val jumpTo = time.getAnnotationTime(annotationsMap)
        baseVideoView?.also { it.jumpTo(jumpTo) }

        listener?.also { annotation?.also { listener.onJumpToVideoTime(it) } }
    }

    override fun openURL(url: String) {
        // The link is handed to goToLink before the listener hears of it.
        url.goToLink(context)
        listener?.also { annotation?.let { listener.onOpenURL(it) } }
    }

}
