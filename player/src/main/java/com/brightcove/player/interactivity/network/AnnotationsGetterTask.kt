package com.brightcove.player.interactivity.network

import android.os.AsyncTask
import com.brightcove.player.interactivity.models.Annotation
import com.brightcove.player.interactivity.models.Project
import com.brightcove.player.logging.Log
import com.brightcove.player.network.HttpService
import com.brightcove.player.util.StringUtil
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.net.URI
import java.net.URL
import java.util.UUID

/**
 * Task implementation for getting interactive data through network request
 */

class AnnotationsGetterTask(callback: AnnotationsCallback<List<Annotation>>)
:
        AsyncTask<URI, Unit, AsyncTaskResult<List<Annotation>, Exception>>() {

    private var mAnnotationCallback: AnnotationsCallback<List<Annotation>> = callback

    /**
     * The dollar placeholders are literal text here; createURI replaces them by plain string
     * substitution. The system property named below, the same template, takes the place of the
     * default address.
     */
    protected var baseURL: String = System.getProperty(
            "com.brightcove.player.interactivity.network.AnnotationsGetterTask.baseUrl",
            "https://interactivity.viewer.api.brightcove.com/api/accounts/$" +
                                    "account/projects/?video_id=${'$'}videoId")

    override fun doInBackground(vararg uris: URI?): AsyncTaskResult<List<Annotation>, Exception> {

        var project : Project? = null
        var exception : Exception? = null

        // Runs only when exactly one non-null URI is passed; otherwise the result is an empty list
        // with no error.
        if (uris.size == 1 && uris[0] != null) {
            try {
                val result = HttpService().doGetRequest(uris[0])
                if (StringUtil.isEmpty(result)) {
                    project = null
                } else {
                    project = parseProject(result)
                }
            } catch (e: Exception) {
                // A parse failure or a missing data field is caught here and handed to onError
                // instead of crashing.
                e.printStackTrace()
                exception = e
            }
        }

        if (project == null) {
            if (exception != null) {
                return AsyncTaskResult.create(emptyList(), exception)
            } else {
                return AsyncTaskResult.create(emptyList(), null)
            }
        } else {
            // Runs before returning so each annotation carries its project details and popcorn
            // command fields.
            fillAnnotation(project)
            return AsyncTaskResult.create(project.annotations ?: emptyList(), exception)
        }
    }

    override fun onPostExecute(result: AsyncTaskResult<List<Annotation>, Exception>?) {
        // An error takes precedence, and onSuccess is skipped even if a result was also set.
        if (result?.error != null) {
            mAnnotationCallback.onError(result.error)
        } else {
            result?.result?.let { mAnnotationCallback.onSuccess(it) }
        }
    }


    /**
     * Get data by video ID and account ID
     */
    fun getAnnotationByVideoID(accountId: String, videoId: String) {
        val uri = createURI(accountId, videoId)
        // A null URI from createURI still executes, yielding an empty success rather than an
        // error.
        execute(uri)
    }


    /**
     * Creates URI to network request
     * @param accountID id of account
     * @param videoID id of video in account
     * @return URI for request, or null if it could not be built
     */
    private fun createURI(accountID: String, videoID: String): URI? {
        var uri: URI? = null
        try {
            // The video ID replacement must come after the account replacement; both are inserted
            // without URL encoding.
            val urlString = baseURL.replace("\$account", accountID).replace("\$videoId", videoID)
            val netURL = URL(urlString)
            uri = netURL.toURI()
        } catch (e: Exception) {
            e.message?.let { Log.i("AnnotationsGetterTask", it) }
        }
        return uri
    }

    /**
     * Parse Project object from String Json
     * @param response Json object
     * @return Project object
     */
    @Throws(NullPointerException::class)
    private fun parseProject(response: String) : Project {
        val jObj = JsonParser.parseString(response).asJsonObject
        val jResults = jObj.getAsJsonObject("result")
        return if (jResults.has("data")) {
            // A missing result object throws NullPointerException, which doInBackground catches.
            val data = jObj.getAsJsonObject("result").getAsJsonObject("data")
                            .toString()
            Gson().fromJson(data, Project::class.java)
        } else {
            val description = jResults["message"].toString()
            // The server message becomes the exception text so callers can see why no data came
            // back.
            throw NullPointerException(description)
        }
    }

    /**
     * Fills each annotation of the project with project information
     * @param project project data
     */
    private fun fillAnnotation(project: Project) {
        project.annotations?.forEach { annotation ->
            val projectID = project.id
            val projectTitle = project.title
            val projectVideo = project.videoId
            val projectBcAccount = project.bcAccountId
            val projectTags: List<String>? = null
            // Each annotation gets its own random session id, so copies never share one value.
            val sessionId = UUID.randomUUID().toString()

            // Only the ID, title, video and account fields are copied; the rest are left null.
            annotation.projectData = Project(projectID, null, null, projectTags, null,
                    projectTitle, projectVideo, projectBcAccount, null, null,
                    null, null, null, sessionId)
            annotation.precondition = annotation.properties?.popcorn?.precondition
            annotation.command = annotation.properties?.popcorn?.addonCommand
            annotation.commandData = annotation.properties?.popcorn?.addonCommandData

        }
    }
}
