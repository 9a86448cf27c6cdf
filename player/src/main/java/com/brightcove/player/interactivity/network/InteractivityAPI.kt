package com.brightcove.player.interactivity.network

import androidx.annotation.RestrictTo
import com.brightcove.player.interactivity.models.Annotation

/**
 * This class provides easy to use methods for getting interactive data.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class InteractivityAPI(private val accountID: String) {

    /**
     * Main method for getting interactive data
     * @param videoID ID of requested video
     * @param annotationsCallback interface for getting result `List<Annotation>`
     */
    fun getAnnotations(videoID: String, annotationsCallback: AnnotationsCallback<List<Annotation>>) {
        // A fresh task is created per request because an AsyncTask can only be executed once.
        val annotationsGetterTask = AnnotationsGetterTask(annotationsCallback)
        // Returns at once; the callback later runs on the main thread through onPostExecute.
        annotationsGetterTask.getAnnotationByVideoID(accountID, videoID)
    }
}
