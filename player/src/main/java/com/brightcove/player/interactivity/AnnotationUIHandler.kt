/*
 * Puts a full-size FrameLayout overlay inside the video view and adds or removes annotation views
 * in it. The constructor creates and attaches the overlay and pins the closed-captioning view to
 * the bottom. addAnnotation builds a view through AnnotationViewFactory, fades it in, adds it and
 * then raises the control bar above it. removeAnnotation finds the view whose tag is the
 * annotation id, fades it out and removes it. updateAnnotationLayoutParams resizes the overlay to
 * the measured video size, centred.
 */
package com.brightcove.player.interactivity

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.brightcove.player.R
import com.brightcove.player.interactivity.models.Annotation
import com.brightcove.player.interactivity.util.fadeIn
import com.brightcove.player.interactivity.util.fadeOut
import com.brightcove.player.interactivity.util.getTimeMap
import com.brightcove.player.interactivity.view.AnnotationView
import com.brightcove.player.interactivity.view.AnnotationViewFactory
import com.brightcove.player.interactivity.view.AnnotationViewListener
import com.brightcove.player.logging.Log
import com.brightcove.player.view.BaseVideoView

class AnnotationUIHandler(private val ctx: Context, private val brightcoveVideoView: BaseVideoView,
                          private val annotationList: List<Annotation>?) {
    private val TAG = AnnotationUIHandler::class.java.simpleName

    /**
     * Nullable even though init sets it, so every method still null-checks it and logs an error
     * when it is missing.
     */
    private var annotationLayout: FrameLayout? = null

    init {
        annotationLayout = FrameLayout(ctx)
        // The generated id lets findAnnotationByTag look the overlay up again through the video
        // view.
        annotationLayout?.id = View.generateViewId()
        annotationLayout?.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // Keep the captions view at the bottom of the video view
        updateCaptionsLayoutParams(brightcoveVideoView)
        annotationLayout?.let { brightcoveVideoView.addView(it) }
    }

    fun updateAnnotationLayoutParams() {
        // Sizes the overlay to the measured video picture rather than the whole view, centred both
        // ways; a 1280x720 picture inside a taller view gets a 1280x720 box in the middle.
        annotationLayout?.layoutParams = FrameLayout.LayoutParams(brightcoveVideoView.measuredVideoWidth,
                brightcoveVideoView.measuredVideoHeight, Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL)
    }

    fun addAnnotation(annotation: Annotation?, listener: AnnotationViewListener, displayAnimation: Boolean) {
        annotation?.let {
            val myView = createAnnotationView(annotation, listener)
            // fadeIn runs before the view is added to the layout.
            myView?.let { it.fadeIn(showAnimation = displayAnimation) }
            myView?.let {
                annotationLayout?.addView(myView)
                // Views added later draw on top, so raising the control bar after each add keeps
                // it above every annotation.
                bringControlBarViewToTheFront()
            }
        }
        // These checks run after the work; with a null container the add does nothing except log
        // here.
        if (annotation == null) Log.e(TAG,"The annotation view cannot be null")
        annotationLayout ?: Log.e(TAG,"The annotation container is null. Make sure the annotation container is still alive in the player view")
    }

    private fun bringControlBarViewToTheFront() {
        val controlBar: View? = brightcoveVideoView.findViewById(R.id.brightcove_control_bar)
        controlBar?.bringToFront()
    }

    fun removeAnnotation(annotation: Annotation?, displayAnimation: Boolean) {
        annotation?.let {
            val myView = findAnnotationByTag(annotation.id)

            // Only a view whose tag equals the annotation id is found; with no match nothing is
            // faded or removed.
            myView?.let { it.fadeOut(showAnimation = displayAnimation) }
            myView?.let { annotationLayout?.removeView(it) }
        }
        if (annotation == null) Log.e(TAG,"The annotation view cannot be null")
        annotationLayout ?: Log.e(TAG,"The annotation container is null. Make sure the annotation container is still alive in the player view")
    }

    private fun updateCaptionsLayoutParams(myCurrentView: View) {
        // Safe cast: any view that is not a BaseVideoView leaves the captions untouched.
        val view = myCurrentView as? BaseVideoView
        val captionsView = view?.closedCaptioningView
        val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.BOTTOM
        captionsView?.layoutParams = layoutParams
    }

    private fun createAnnotationView(annotation: Annotation, listener: AnnotationViewListener): View? {
        // The time map is rebuilt from the whole annotation list each time a view is created.
        val annotationTimeMap = annotationList.getTimeMap()
        val view: AnnotationView? = AnnotationViewFactory.createAnnotationView(ctx, annotation, brightcoveVideoView, annotationTimeMap, listener)
        return view?.getView()
    }

    private fun findAnnotationByTag(tag: String?): View? {
        annotationLayout?.let {
            // Searches only inside the overlay, located again through the video view by its id,
            // and returns null if the overlay is no longer under it.
            return brightcoveVideoView.findViewById<View>(annotationLayout!!.id)?.findViewWithTag(tag)
        }
        return null
    }
}
