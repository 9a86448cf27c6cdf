/*
 * Coordinates annotations for one video view. AnnotationProcessor decides when each annotation
 * should appear or disappear and calls back here, and this class applies precondition filtering,
 * drives AnnotationUIHandler, and reports to InteractivityAnalytics and the app's
 * AnnotationsListener. setAnnotations must run before anything is shown or reported, because it
 * creates the UI handler and analytics; until then those calls fall on null and do nothing. PLAY
 * and SEEK_TO events from the emitter feed analytics, with a play counter telling the first play
 * from resumes.
 */
package com.brightcove.player.interactivity

import android.content.Context
import android.util.Log

import com.brightcove.player.analytics.InteractivityAnalytics
import com.brightcove.player.event.Event
import com.brightcove.player.event.EventType
import com.brightcove.player.event.ListensFor
import com.brightcove.player.interactivity.models.Annotation
import com.brightcove.player.interactivity.models.Project
import com.brightcove.player.interactivity.network.AnnotationsCallback
import com.brightcove.player.interactivity.network.InteractivityAPI
import com.brightcove.player.interactivity.util.getProject
import com.brightcove.player.interactivity.util.isPreconditionEnabled
import com.brightcove.player.interactivity.view.AnnotationViewListener
import com.brightcove.player.view.BaseVideoView

@ListensFor(events = [
    EventType.PLAY,
    EventType.SEEK_TO
])
class AnnotationsManager(private val context: Context, private val brightcoveVideoView: BaseVideoView) {
    private val TAG = AnnotationsManager::class.java.simpleName
    private var annotationUIHandler: AnnotationUIHandler? = null
    private var annotationProcessor: AnnotationProcessor? = null
    private var annotationListener: AnnotationsListener? = null
    private var interactivityAnalytics: InteractivityAnalytics? = null
    /**
     * enablePrecondition appends without checking for duplicates; disablePrecondition removes
     * every entry that matches, ignoring case.
     */
    private var preconditionList: MutableList<String> = mutableListOf()
    /**
     * Counts PLAY events; it is read before it is incremented, so the first PLAY sees 0.
     */
    private var playCount = 0
    private var project: Project? = null
    /**
     * Makes the player-view report go out once per manager, even when setAnnotations is called
     * again.
     */
    private var isPlayerViewSent: Boolean = false
    private var annotationList: List<Annotation>? = null

    /**
     * Forwards user actions from annotation views to the app listener first, then to analytics.
     */
    private val annotationViewListener: AnnotationViewListener = object : AnnotationViewListener {
        override fun onAnnotationTapped(annotation: Annotation) {
            annotationListener?.onAnnotationTapped(annotation)
            interactivityAnalytics?.onAnnotationTapped(annotation)
        }

        override fun onJumpToVideoTime(annotation: Annotation) {
            annotationListener?.onJumpToVideoTime(annotation)
            interactivityAnalytics?.onJumpToVideoTime(annotation)
        }

        override fun onOpenURL(annotation: Annotation) {
            annotationListener?.onOpenURL(annotation)
            interactivityAnalytics?.onOpenUrl(annotation)
        }
    }


    init {
        setEventListeners()
        val eventEmitter = brightcoveVideoView.eventEmitter
        this.annotationProcessor = AnnotationProcessor(context, eventEmitter, object : AnnotationProcessor.Listener {
            override fun onUpdateAnnotationsLayout() { updateAnnotationsLayout() }

            override fun onShouldDisplayAnnotation(annotation: Annotation?, animation: Boolean) {
                Log.i(TAG, "onShouldDisplayAnnotation Displaying annotation $annotation")
                displayAnnotation(annotation,animation)
            }

            override fun onShouldRemoveAnnotation(annotation: Annotation?, animation: Boolean) {
                Log.i(TAG, "onShouldRemoveAnnotation Remove annotation $annotation")
                removeAnnotation(annotation,animation)
            }
        })

    }

    private fun setEventListeners() {
        // Analytics is sent before the increment, so the first PLAY reports onPlay and later ones
        // onResume.
        brightcoveVideoView.eventEmitter.on(EventType.PLAY) { event ->
            sendVideoAnalytics(event)
            playCount ++
        }

        brightcoveVideoView.eventEmitter.on(EventType.SEEK_TO) { event ->
            sendVideoAnalytics(event)
        }
    }

    fun setAnnotations(annotationList: List<Annotation>?) {
        this.annotationList = annotationList
        annotationProcessor?.setAnnotations(this.annotationList)
        // An empty list still reaches the processor but stops here, so no UI handler or analytics
        // are built; a null list passes this check and builds them with a null project. Each call
        // that gets past it creates a new AnnotationUIHandler, which adds another overlay to the
        // video view.
        if (annotationList?.isEmpty() == true) return
        project = annotationList?.let { it.getProject() }
        annotationUIHandler = AnnotationUIHandler(context, brightcoveVideoView, this.annotationList)
        interactivityAnalytics = InteractivityAnalytics(context, project, brightcoveVideoView)
        // A synthetic READY_TO_PLAY event triggers the player-view report, which is sent only the
        // first time.
        sendVideoAnalytics(Event(EventType.READY_TO_PLAY))
    }

    fun getAnnotations():List<Annotation>? {
      return  annotationList
    }

    fun setAnnotationsListener(annotationsListener: AnnotationsListener) {
        this.annotationListener = annotationsListener
    }

    private fun displayAnnotation(annotation: Annotation?, supportAnimation: Boolean) {
        // An annotation is shown only when isPreconditionEnabled returns false for the current
        // preconditions; removal below has no such check.
        if (annotation != null && !annotation.isPreconditionEnabled(preconditionList)) {
            annotationUIHandler?.addAnnotation(annotation, annotationViewListener, supportAnimation)
            interactivityAnalytics?.onAnnotationDisplayed(annotation)
            annotationListener?.onAnnotationDisplayed(annotation)
        }
    }

    private fun removeAnnotation(annotation: Annotation?, supportAnimation: Boolean) {
        if (annotation != null) {
            annotationUIHandler?.removeAnnotation(annotation, supportAnimation)
            interactivityAnalytics?.onAnnotationRemoved(annotation)
            annotationListener?.onAnnotationRemoved(annotation)
        }
    }

    private fun sendVideoAnalytics(event: Event) {
        when (event.type) {
            EventType.SEEK_TO -> interactivityAnalytics?.onSeek(event)
            EventType.PLAY -> {
                // With playCount 0 the first PLAY reports onPlay; at 1 or more every later PLAY
                // reports onResume.
                if (playCount <= 0) { interactivityAnalytics?.onPlay(event) } else { interactivityAnalytics?.onResume(event) }
            }
            EventType.READY_TO_PLAY -> {
                if (!isPlayerViewSent) {
                    interactivityAnalytics?.onPlayerView(event)
                    isPlayerViewSent = true
                }
            }
        }
    }

    private fun updateAnnotationsLayout() {
        annotationUIHandler?.updateAnnotationLayoutParams()
    }

    fun enablePrecondition(precondition: String?) {
        if (precondition != null) {
            preconditionList.add(precondition)
        }
    }

    fun disablePrecondition(precondition: String?) {
        if (precondition != null) {
            // Rebuilds the list without any entry equal to the argument ignoring case; for
            // example, ["Quiz","quiz","b"] minus "QUIZ" leaves ["b"].
            preconditionList = preconditionList.filter { !it.equals(precondition, ignoreCase = true) }.toMutableList()
        }
    }

    fun setInteractivityRequest(accountId: String, videoId: String, callback: AnnotationsCallback<List<Annotation>>) {
        // A new API object is made per request, and the result is passed straight to the caller
        // without being stored here.
        val interactivityAPI = InteractivityAPI(accountId)
        interactivityAPI.getAnnotations(videoId, object : AnnotationsCallback<List<Annotation>> {
            override fun onSuccess(result: List<Annotation>) {
                callback.onSuccess(result)
            }

            override fun onError(error: Throwable?) {
                callback.onError(error)
            }
        } )
    }

}
