/*
 * A public entry point that wraps an AnnotationsManager for one video view and passes each call
 * through to it. getAnnotations fetches annotations for an account and video and installs them
 * with setAnnotations before the caller's onSuccess runs.
 */
package com.brightcove.player.interactivity

import android.content.Context

import com.brightcove.player.interactivity.models.Annotation
import com.brightcove.player.interactivity.network.AnnotationsCallback
import com.brightcove.player.view.BaseVideoView

class InteractivityComponent(brightcoveVideoView: BaseVideoView) {
    private val ctx: Context = brightcoveVideoView.context
    private  val annotationsManager: AnnotationsManager = AnnotationsManager(ctx, brightcoveVideoView)

    fun getAnnotations(accountId: String?, videoId: String?, callback: AnnotationsCallback<List<Annotation>>) {
        // If either id is null, no request is made and the caller gets onError with an Error.
        if (accountId != null && videoId != null) {
            annotationsManager.setInteractivityRequest(accountId, videoId, object : AnnotationsCallback<List<Annotation>>{
                override fun onSuccess(result: List<Annotation>) {
                    // The annotations are installed before the caller is notified, so
                    // getAnnotation() already returns the new list inside onSuccess.
                    setAnnotations(result)
                    callback.onSuccess(result)
                }

                override fun onError(error: Throwable?) {
                    callback.onError(error)
                }

            })
        } else callback.onError(Error("Account or video id can not be null"))
    }

    fun setAnnotations(annotations: List<Annotation>?) {
        return  annotationsManager.setAnnotations(annotations)
    }

    fun setAnnotationsListener(annotationsListener: AnnotationsListener){
        annotationsManager.setAnnotationsListener(annotationsListener)
    }

    fun enablePrecondition(precondition: String?) {
        annotationsManager.enablePrecondition(precondition)
    }

    fun disablePrecondition(precondition: String?) {
        annotationsManager.disablePrecondition(precondition)
    }

    /**
     * Returns the last list passed to setAnnotations, or null before any call.
     */
    fun getAnnotation(): List<Annotation>?{
        return annotationsManager.getAnnotations()
    }


}
