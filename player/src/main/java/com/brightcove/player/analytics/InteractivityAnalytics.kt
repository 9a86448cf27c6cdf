/*
 * Reports interactive-video activity as analytics events: each annotation callback (display,
 * remove, tap, jump, open link) and player callback (player view, play, resume, seek) becomes one
 * AnalyticsData emitted on the video view's emitter. Listeners registered at construction on
 * progress and seekTo keep the playhead, duration, last video and accrued play time, and every
 * event snapshots these as of the latest tick. Per-instance state gives every event the same play
 * session id, a rising order number and an interaction flag that stays true once set.
 */
package com.brightcove.player.analytics

import android.content.Context
import android.provider.Settings

import com.brightcove.player.event.Event
import com.brightcove.player.interactivity.AnalyticsListener
import com.brightcove.player.interactivity.models.Annotation
import com.brightcove.player.interactivity.models.Project
import com.brightcove.player.model.Video
import com.brightcove.player.view.BaseVideoView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Turns each annotation and player callback into one [AnalyticsData] and emits it on the video
 * view's event emitter as [EVENT_NAME] {[DATA]}; whoever listens there decides where it goes.
 * Video facts (duration, offset, play time) come from the view's progress events.
 */
class InteractivityAnalytics(
    context: Context,
    private val project: Project?,
    private val baseVideoView: BaseVideoView
) : AnalyticsListener {

    /**
     * The device's ANDROID_ID, read once; it may be null and goes into every event's User.
     */
    private val userId: String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    /**
     * One random id per instance, so every event this object sends shares it.
     */
    private val playSession = UUID.randomUUID().toString()
    /**
     * Pre-incremented in newProperties, so the first event sent carries order 1.
     */
    private var eventOrder = 0
    private var interacted = false
    private var video: Video? = null
    private var position = 0L
    /**
     * Null until the first progress tick, so that tick adds no play time; e.g. ticks at 1000 then
     * 3000 accrue 2000, and a seek to 60000 followed by a tick at 61000 accrues 1000 more, not
     * 58000.
     */
    private var lastTick: Long? = null
    private var duration = 0L
    private var playTimeAccrued = 0L

    init {
        baseVideoView.eventEmitter.on("progress") { event ->
            val newPosition = event.getLongProperty("playheadPositionLong")
            // Only forward movement between two ticks counts as time played.
            lastTick?.let { if (newPosition > it) playTimeAccrued += newPosition - it }
            lastTick = newPosition
            position = newPosition
            // A zero or negative duration marks the video as live in newProperties and leaves the
            // percent complete null.
            duration = event.getLongProperty("durationLong")
            (event.getProperty("video") as? Video)?.let { video = it }
        }
        baseVideoView.eventEmitter.on("seekTo") { event ->
            // A jump is not play time: the next tick counts from the seek target.
            position = event.getLongProperty("seekPositionLong")
            lastTick = position
        }
    }

    /**
     * The action sent is the player event's own type.
     */
    override fun onPlayerView(event: Event) = sendVideoEvent("Player View", event)

    override fun onPlay(event: Event) = sendVideoEvent("Play", event)

    override fun onResume(event: Event) = sendVideoEvent("Resume", event)

    override fun onSeek(event: Event) = sendVideoEvent("Seek", event)

    override fun onAnnotationDisplayed(annotation: Annotation) =
        sendAnnotationEvent("Annotation Displayed", "display", annotation)

    override fun onAnnotationRemoved(annotation: Annotation) =
        sendAnnotationEvent("Annotation Removed", "remove", annotation)

    override fun onAnnotationTapped(annotation: Annotation) {
        // Set before sending, so the tap's own event already reports the user as having
        // interacted.
        interacted = true
        sendAnnotationEvent("Annotation Tapped", "tap", annotation)
    }

    override fun onJumpToVideoTime(annotation: Annotation) {
        interacted = true
        sendAnnotationEvent("Jump To Video Time", "gotoTrack", annotation)
    }

    override fun onOpenUrl(annotation: Annotation) {
        interacted = true
        sendAnnotationEvent("Open URL", "gotoLink", annotation)
    }

    private fun sendVideoEvent(name: String, event: Event) {
        send(name, newProperties("video", event.type))
    }

    private fun sendAnnotationEvent(name: String, action: String, annotation: Annotation) {
        val properties = newProperties("annotation", action).apply {
            annotationUUID = annotation.id
            annotationType = annotation.type
            annotationStartTime = annotation.startTime
            annotationDuration = annotation.duration
            // Null unless the annotation carries a link in its click properties.
            href = annotation.properties?.popcorn?.onClick?.gotoLink
        }
        send(name, properties)
    }

    private fun newProperties(type: String, action: String?) = Properties().also {
        it.user = User(userId, interacted)
        it.action = action
        it.type = type
        it.session = project?.sessionId
        it.playSession = playSession
        it.projectUUID = project?.id
        it.projectTitle = project?.title
        it.groupId = project?.bcAccountId?.toString()
        // The project's video id wins over the id of the video seen on progress events.
        it.videoId = project?.videoId?.toString() ?: video?.id
        it.videoSourceId = video?.id
        // Null until a progress event has supplied a video.
        it.liveVideo = video?.let { _ -> duration <= 0 }
        it.eventTime = timeStamp()
        it.eventOrder = ++eventOrder
        it.videoDuration = seconds(duration)
        it.videoOffset = seconds(position)
        it.playTimeAccrued = seconds(playTimeAccrued)
        // Integer division truncates: position 45000 of 120000 gives 37, not 37.5.
        it.videoPercentComplete = if (duration > 0) (position * 100 / duration).toString() else null
    }

    private fun send(name: String, properties: Properties) {
        baseVideoView.eventEmitter.emit(EVENT_NAME, mapOf<String, Any>(DATA to AnalyticsData(name, properties)))
    }

    /**
     * Milliseconds to a decimal seconds string, e.g. 1500 becomes 1.5 and 0 becomes 0.0.
     */
    private fun seconds(millis: Long) = (millis / 1000.0).toString()

    /**
     * A new formatter per call, set to UTC, with a literal Z suffix on the ISO-style time.
     */
    private fun timeStamp(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())

    companion object {
        /** The event each [AnalyticsData] is emitted as. */
        const val EVENT_NAME = "interactivityAnalytics"

        /** The property holding the [AnalyticsData]. */
        const val DATA = "analyticsData"
    }
}
