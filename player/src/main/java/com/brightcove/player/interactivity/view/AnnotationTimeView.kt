package com.brightcove.player.interactivity.view

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import com.brightcove.player.interactivity.AnnotationActions
import com.brightcove.player.interactivity.models.Annotation
import com.brightcove.player.interactivity.models.Time
import com.brightcove.player.interactivity.util.getAnnotationTime
import com.brightcove.player.interactivity.util.jumpTo
import com.brightcove.player.view.BaseVideoView

/**
 * A time annotation is invisible and never tappable; its only effect is seeking during
 * construction.
 */
@SuppressLint("ViewConstructor")
class AnnotationTimeView(
        private val context: Context,
        private val annotation: Annotation?,
        private val baseVideoView: BaseVideoView?,
        private val annotationsMap: Map<String, Time>?,
        private val listener: AnnotationViewListener?
) : View(context), AnnotationActions, AnnotationView {

    val TAG: String = AnnotationTimeView::class.java.simpleName

    constructor(context: Context) : this(context, null, null, null, null)

    init {
        initTimeViewValues(annotation)
    }

    /**
     * The seek happens inside init, so simply creating this view moves playback and notifies the
     * listener; getView hands back this view, so it seeks once.
     */
    private fun initTimeViewValues(annotation: Annotation?) {
        this.tag = annotation?.id
        id = View.generateViewId()
        annotation?.properties?.popcorn?.also { popcorn ->
            popcorn.gotoTrack?.also { jumpToVideoTime(it) }
        }
    }

    override fun getView(): View = this

    /**
     * Intentionally empty, so no tap callback is ever sent.
     */
    override fun onTapped() {
        // time annotations have no tap action
    }

    /**
     * Does nothing to playback without a video view, but the listener is still notified when an
     * annotation exists.
     */
    override fun jumpToVideoTime(time: String) {
        val jumpTo = time.getAnnotationTime(annotationsMap)
        baseVideoView?.also { video ->
            video.jumpTo(jumpTo)
        }

        listener?.also { annotation?.also { listener.onJumpToVideoTime(it) } }
    }

    override fun openURL(url: String) {
        // time annotations do not open links
    }
}
