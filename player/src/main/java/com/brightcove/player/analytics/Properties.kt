/*
 * Property set for one analytics event, serialized by Gson. Annotated fields go under their spaced
 * JSON keys and the rest under their Kotlin names. Callers create an instance, then assign the
 * public vars one by one.
 */
package com.brightcove.player.analytics

import com.brightcove.player.interactivity.models.Time
import com.google.gson.annotations.SerializedName

/**
 * Only context is in the primary constructor, so the data-class equals, hashCode, toString and
 * copy use it alone, and copy() resets every other field to its default.
 */
data class Properties(private val context: String = "Viewer") {
    var user: User? = null
    var host: String = "android-native-sdk"
    var quiz: Quiz? = null
        private set
    val instanceId = 1
    var action: String? = null
    var session: String? = null
    @SerializedName("Play Session")
    var playSession: String? = null
    @SerializedName("Project UUID")
    var projectUUID: String? = null
    @SerializedName("Project Title")
    var projectTitle: String? = null
    @SerializedName("Live Video")
    var liveVideo: Boolean? = null
    var type: String? = null
    @SerializedName("Event Time")
    var eventTime: String? = null
    @SerializedName("Event Order")
    var eventOrder: Int = 0
    @SerializedName("Video Duration")
    var videoDuration: String? = null
    @SerializedName("Video Offset")
    var videoOffset: String? = null
    @SerializedName("Play Time Accrued")
    var playTimeAccrued: String? = null
    @SerializedName("Video Percent Complete")
    var videoPercentComplete: String? = null
    @SerializedName("Video ID")
    var videoId: String? = null
    @SerializedName("Video Source ID")
    var videoSourceId: String? = null
    /**
     * Nothing in this class changes pausing, gating or embedded, yet Gson still writes these
     * private fields, so every event carries false, false and true.
     */
    private var pausing: Boolean = false
    private var gating: Boolean = false
    @SerializedName("Group ID")
    var groupId: String? = null
    @SerializedName("Track UUID")
    var trackUUID: String? = null
    @SerializedName("Num Annotations")
    var numAnnotations: String? = null
        private set
    @SerializedName("Annotation UUID")
    var annotationUUID: String? = null
    @SerializedName("Annotation Type")
    var annotationType: String? = null
    @SerializedName("Annotation Start Time")
    var annotationStartTime: Time? = null
    @SerializedName("Annotation Duration")
    var annotationDuration: Time? = null
    private val embedded: Boolean = true

    var href: String? = null
}
