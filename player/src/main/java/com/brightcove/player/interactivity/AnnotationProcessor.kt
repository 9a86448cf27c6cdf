/*
 * Decides, from player events, when each annotation should appear or disappear, and tells a
 * Listener, which does the view work. Progress events test the playhead against each annotation's
 * start and end in milliseconds. The annotation's isDisplayed flag and annotationShownList track
 * what is up. Ad breaks hide the shown set and are recorded in adsMap, and their durations are
 * later subtracted from the playhead. Full-screen changes and rotation re-show the shown set
 * without animation. didSetVideo empties all state, so setAnnotations must be called after it for
 * anything to appear.
 */
package com.brightcove.player.interactivity

import android.content.Context
import android.content.res.Configuration

import androidx.annotation.RestrictTo

import com.brightcove.player.event.AbstractComponent
import com.brightcove.player.event.EventEmitter
import com.brightcove.player.event.ListensFor
import com.brightcove.player.interactivity.models.Annotation
import com.brightcove.player.interactivity.util.toMillis
import com.brightcove.player.model.Video

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@ListensFor(
    events = [
        "adBreakStarted",
        "adBreakCompleted",
        "configurationChanged",
        "completed",
        "didSetVideo",
        "progress",
        "play",
        "readyToPlay",
        "videoSizeKnown",
    ]
)
class AnnotationProcessor(
    context: Context,
    eventEmitter: EventEmitter,
    private val listener: Listener
) :
    AbstractComponent(eventEmitter) {

    private val TAG = this::class.java.simpleName
    private var annotationList: List<Annotation>? = null
    /**
     * The annotations currently on screen; ad breaks, rotation and full-screen changes replay
     * exactly this list.
     */
    private var annotationShownList: MutableList<Annotation>? = mutableListOf()
    /**
     * Captured at construction so that only a real orientation change triggers the delayed
     * relayout.
     */
    private var orientation: Int? = context.resources.configuration.orientation
    private val coroutineScope = CoroutineScope(Dispatchers.Main)
    /**
     * True from adBreakStarted until adBreakCompleted.
     */
    private var isAdShowing = false
    /**
     * Latches true once a progress event arrives during an ad, and stays so until didSetVideo;
     * from then on, positions have ad time subtracted.
     */
    private var isAdProgress = false
    private var currentRelativePosition: Long = 0
    private var playbackDuration: Long = 0
    /**
     * Keyed by the stitched position where an ad break started, with its duration as the value.
     */
    private var adsMap = mutableMapOf<Long, Long>()

    init {
        setUpEventListener()
    }

    private fun setUpEventListener() {
        eventEmitter.on("progress") { event ->
            if (annotationList?.isEmpty() == true) return@on

            val currentPosition = event.getLongProperty("playheadPositionLong")
            val videoDuration = (event.getProperty("video") as? Video)?.durationLong
            playbackDuration = event.getLongProperty("durationLong")

            if (isAdShowing) {
                isAdProgress = true // note: We skip progress while ad is showing
            } else {
                // note: subtract the durations of ads played before the current position
                val adDuration =
                    adsMap.filter { it.key <= currentPosition }.values.sum()
                currentRelativePosition = currentPosition - adDuration

                // If no progress arrived during an ad, the raw playhead is used even when adsMap
                // has entries.
                when {
                    isAdProgress -> videoDuration?.let {
                        displayAnnotationTime(
                            videoDuration = it,
                            currentPosition = currentRelativePosition,
                        )
                    }

                    else -> videoDuration?.let {
                        displayAnnotationTime(
                            videoDuration = it,
                            currentPosition = currentPosition,
                        )
                    }
                }
            }
        }

        eventEmitter.on("completed") {
            annotationList
                ?.filter {
                    // && binds tighter than ||, so annotations lasting 100 percent or of infinite
                    // units stay up at completion, and all others are removed.
                    !(it?.duration?.units == "percent" && it.duration?.value == 100.0 || it?.duration?.units == "infinite")
                }
                ?.forEach { annotation ->
                    val annotationToRemove = annotationList?.first { it?.id == annotation?.id }
                    annotationToRemove?.isDisplayed = false
                    listener.onShouldRemoveAnnotation(annotation)
                    annotationShownList?.remove(annotation)
                }

            currentRelativePosition = 0
        }

        eventEmitter.on("didEnterFullScreen") {
            recreateAnnotations()
        }

        eventEmitter.on("didExitFullScreen") {
            recreateAnnotations()
        }

        eventEmitter.on("configurationChanged") {
            val newOrientation =
                (it.getProperty("configuration") as? Configuration)?.orientation
            // A missing configuration gives null, which also counts as a change while orientation
            // is set.
            if (newOrientation != orientation) {
                orientation = newOrientation
                coroutineScope.launch {
                    updateAnnotations()
                }
            }
        }

        eventEmitter.on("videoSizeKnown") {
            listener.onUpdateAnnotationsLayout()
        }

        eventEmitter.on("adBreakStarted") {
            isAdShowing = true
            // The shown list is kept so adBreakCompleted can re-show the same annotations.
            notifyRemoveAnnotations()
        }

        eventEmitter.on("adBreakCompleted") {
            val stitchedPosition = it.getLongProperty("stitchedPosition")
            val adDuration = it.getLongProperty("durationLong")
            addAdToMap(stitchedPosition, adDuration)
            isAdShowing = false
            notifyDisplayAnnotations()
        }

        eventEmitter.on("didSetVideo") {
            annotationList?.forEach {
                // Every annotation in the old list is removed without animation, shown or not.
                listener.onShouldRemoveAnnotation(it, displayAnimation = false)
            }
            // Clears the list after removing views so annotations from the previous video are not
            // matched against the new one; the shown list and the recorded ads go too, so a later
            // full-screen, ad or rotation event re-shows nothing old and no old ad is subtracted.
            annotationList = emptyList()
            annotationShownList?.clear()
            adsMap.clear()
            isAdProgress = false
        }
    }

    private fun displayAnnotationTime(videoDuration: Long, currentPosition: Long) {
        annotationList?.forEach { annotation ->
            annotation?.let {
                // A missing start or duration counts as 0. Example: a start resolving to 10000 and
                // a duration of 5000 give a window of 10000 to 15000, inclusive at both ends for
                // display.
                val startTime = annotation.startTime?.toMillis(videoDuration) ?: 0.0
                val duration = annotation.duration?.toMillis(videoDuration) ?: 0.0
                val annotationEndTime = startTime + duration
                val timeToDisplayAnnotation =
                    currentPosition >= startTime && currentPosition <= annotationEndTime
                            && !annotation.isDisplayed
                // Reaching the end or going back to the start removes a displayed annotation.
                val timeToDismissAnnotation =
                    (currentPosition >= annotationEndTime || currentPosition <= startTime)
                            && annotation.isDisplayed

                if (timeToDisplayAnnotation) {
                    annotation.isDisplayed = true
                    listener.onShouldDisplayAnnotation(annotation)
                    annotationShownList?.add(annotation)
                } else if (timeToDismissAnnotation) {
                    annotation.isDisplayed = false
                    listener.onShouldRemoveAnnotation(annotation)
                    annotationShownList?.remove(annotation)
                }
            }
        }
    }

    /**
     * When Ad Break has been completed from a position with a specific duration,
     * gets inserted an [adsMap] so we can access the Ad information and do some
     * calculation in order to remove duration time spent watching Ads.
     */
    private fun addAdToMap(position: Long, duration: Long) {
        // Holds the stored duration if an ad is already recorded at this position, so a repeated
        // break keeps its first duration.
        val isAdInMap = adsMap.firstNotNullOfOrNull { entry ->
            if (entry.key == position) entry.value else null
        }

        // playbackDuration is the value from the latest progress event.
        if (position > -1
            && isAdInMap == null
            && playbackDuration != (position + duration) // ignore an ad that ends the video
        ) {
            adsMap[position] = duration
        }
    }

    /**
     * After configuration has change, Annotations re-positioned within a small delay
     */
    private suspend fun updateAnnotations() {
        notifyRemoveAnnotations()
        // The 500 ms pause lets the new configuration settle before layout is recomputed and
        // annotations return.
        delay(500)
        listener.onUpdateAnnotationsLayout()
        notifyDisplayAnnotations()
    }

    private fun recreateAnnotations() {
        // Layout is refreshed first, so each annotation re-added below uses the new size.
        listener.onUpdateAnnotationsLayout()
        annotationShownList?.forEach { annotation ->
            listener.onShouldRemoveAnnotation(annotation, displayAnimation = false)
            listener.onShouldDisplayAnnotation(annotation, displayAnimation = false)
        }
    }

    private fun notifyRemoveAnnotations() {
        annotationShownList?.forEach { annotation ->
            listener.onShouldRemoveAnnotation(annotation, displayAnimation = false)
        }
    }

    private fun notifyDisplayAnnotations() {
        annotationShownList?.forEach { annotation ->
            listener.onShouldDisplayAnnotation(annotation, displayAnimation = false)
        }
    }

    /**
     * Replaces the list without touching isDisplayed flags or the shown list.
     */
    fun setAnnotations(annotationList: List<Annotation>?) {
        this.annotationList = annotationList
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    interface Listener {
        fun onUpdateAnnotationsLayout()
        /**
         * The processor passes false whenever it replays, hides for ads, or clears for a new
         * video; only progress-driven changes animate.
         */
        fun onShouldDisplayAnnotation(annotation: Annotation?, displayAnimation: Boolean = true)
        fun onShouldRemoveAnnotation(annotation: Annotation?, displayAnimation: Boolean = true)
    }
}
