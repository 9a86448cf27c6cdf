/*
 * A TextView overlay that shows an annotation's popcorn text with a colour scheme chosen by its
 * mode, placed by top and left against the video view. Construction sets the text, colours,
 * padding, text size, layout params and an optional click handler. A tap runs the onClick actions
 * in order: seek, then link, then the tap callback. Listener callbacks fire only when both the
 * listener and the annotation are non-null. getView returns a newly built copy.
 */
package com.brightcove.player.interactivity.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.brightcove.player.interactivity.AnnotationActions
import com.brightcove.player.interactivity.models.Annotation
import com.brightcove.player.interactivity.models.Time
import com.brightcove.player.interactivity.util.getAnnotationTime
import com.brightcove.player.interactivity.util.getScreenLayoutParams
import com.brightcove.player.interactivity.util.goToLink
import com.brightcove.player.interactivity.util.jumpTo
import com.brightcove.player.view.BaseVideoView

@SuppressLint("ViewConstructor")
class AnnotationTextView(
        private val context: Context,
        private val annotation: Annotation?,
        private val baseVideoView: BaseVideoView?,
        private val annotationsMap: Map<String, Time>?,
        private val listener: AnnotationViewListener?
) : TextView(context), AnnotationActions, AnnotationView {

    /**
     * With the annotation null, the view keeps default text and styling and has no click handler.
     */
    constructor(context: Context) : this(context, null, null, null, null)

    init {
        initTextViewValues(annotation, baseVideoView)
    }

    private fun initTextViewValues(annotation: Annotation?, brightcoveVideoView: BaseVideoView?) {
        this.tag = annotation?.id
        id = generateViewId()
        annotation?.properties?.popcorn?.also { popcorn ->
            text = popcorn.text
            setModeStyle(popcorn.mode)
            // setPadding takes pixels, so the padding does not scale with screen density.
            setPadding(20, 10, 20, 10)
            // Text size follows the video view's width, so a 1000 px wide view gives 9f. Without a
            // video view the size falls back to 10f.
            textSize = brightcoveVideoView?.let { it.width * 0.009f } ?: 10f

            // Only top and left are passed, unlike the image and transparent views, so the text
            // view's size is left to the returned params.
            val params = brightcoveVideoView?.let { it.getScreenLayoutParams(popcorn.top, popcorn.left) }
            layoutParams = params

            popcorn.onClick?.also {
                // When gotoTrack and gotoLink are both present, the seek and the link both happen
                // before onTapped.
                setOnClickListener { view ->
                    it.gotoTrack?.also { jumpToVideoTime(it) }
                    it.gotoLink?.also { openURL(it) }
                    onTapped()
                }
            }
        }
    }

    private fun setModeStyle(mode: String?) {
        var textColor = Color.WHITE
        var backgroundColor = Color.argb(153, 0, 0, 0)
        // Mode is matched case-insensitively, so "white" and "White" both select the light scheme.
        // A null or unknown mode keeps the defaults, which equal the BLACK scheme.
        when (mode?.uppercase()) {
            "BLACK" -> {
                textColor = Color.WHITE
                // Alpha 153 of 255 makes the background 60% opaque black behind white text.
                backgroundColor = Color.argb(153, 0, 0, 0)
            }
            "WHITE" -> {
                // Inverse scheme: 60% opaque white behind black text.
                backgroundColor = Color.argb(153, 255, 255, 255)
                textColor = Color.BLACK
            }
        }

        setTextColor(textColor)
        setBackgroundColor(backgroundColor)
    }

    /**
     * Each call constructs a new view, which reruns init and so gets a new generated id.
     */
    override fun getView(): View = AnnotationTextView(context, annotation, baseVideoView, annotationsMap, listener)

    override fun onTapped() {
        listener?.also { annotation?.let { listener.onAnnotationTapped(it) } }
    }

    override fun jumpToVideoTime(time: String) {
        // Resolves the time through annotationsMap. The listener is notified whether or not a
        // video view exists to seek.
        val jumpTo = time.getAnnotationTime(annotationsMap)
        baseVideoView?.also { it.jumpTo(jumpTo) }
        listener?.also { annotation?.also { listener.onJumpToVideoTime(it) } }
    }

    override fun openURL(url: String) {
        // The link is handed to goToLink before the listener is told.
        url.goToLink(context)
        listener?.also { annotation?.let { listener.onOpenURL(it) } }
    }

}
