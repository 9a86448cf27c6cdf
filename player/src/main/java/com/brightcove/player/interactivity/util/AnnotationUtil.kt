/*
 * Turns annotation data into playback times and actions. A Time becomes milliseconds according to
 * its unit. A jump target is handled in one of two ways. An "id=" target is looked up in the
 * id-to-start-time map that getTimeMap builds. Any other target is a timestamp: getTimeStampFormat
 * normalizes it to HH:mm:ss.SSS, then convertTimeStampToMillis sums its parts.
 */
package com.brightcove.player.interactivity.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import com.brightcove.player.interactivity.models.Annotation
import com.brightcove.player.interactivity.models.Project
import com.brightcove.player.interactivity.models.Time
import com.brightcove.player.util.SDKUtils
import com.squareup.picasso.Picasso

internal const val TYPE_PERCENTAGE = "percent"
internal const val TYPE_SECONDS = "seconds"
internal const val TYPE_INFINITE = "infinite"

/**
 * Returns 0.0 when units, the value or a needed duration is missing, or when the unit is unknown.
 * Example: a value of 25 percent on an 80000 ms video gives 25*80000/100 = 20000.0.
 */
internal fun Time.toMillis(videoDuration: Long?): Double {
    val units = this.units ?: return 0.0

    return when (units) {
        TYPE_PERCENTAGE -> {
            videoDuration?.let {
                this.value?.times(videoDuration)?.div(100)
            } ?: 0.0
        }
        // Infinite ignores value and spans the whole duration.
        TYPE_INFINITE -> videoDuration?.toDouble() ?: 0.0
        TYPE_SECONDS -> this.value?.times(1000) ?: 0.0
        else -> 0.0
    }
}

internal fun ImageView.load(url: String?, centerCrop: Boolean = true, fit: Boolean = true) {
    val requestCreator = Picasso.get().load(url)
    if (centerCrop) requestCreator.centerCrop()
    if (fit) requestCreator.fit()

    requestCreator.into(this)
}

internal fun String.goToLink(context: Context) {
    if (!SDKUtils.checkTvMode(context)) {
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(this))
        context.startActivity(browserIntent)
    }
}

internal fun String.getAnnotationTime(annotationMap: Map<String, Time>?): Long {
    val jumpTo = this.removePrefix("#")
    // With "#id=intro", the key "intro" is matched exactly, case included, against the map.
    val startTimeMillis = if (jumpTo.startsWith("id")) {
        val annotationId = jumpTo.removePrefix("id=")

        val jumpToId = annotationMap?.filterKeys {
            it.equals(annotationId, ignoreCase = false)
        }
        // An unknown id or a null map yields null here, and the result is 0.
        val annotationTime = jumpToId?.values?.firstOrNull()?.value

        annotationTime?.times(1000)?.toLong() ?: 0
    } else {
        // Example: "#1:05.5" becomes "00:01:05.500" and then 65500 ms.
        val jumpToTimeStamp = getTimeStampFormat(jumpTo)
        convertTimeStampToMillis(jumpToTimeStamp)
    }
    return startTimeMillis
}

/**
 * This method normalizes a time stamp to the HH:mm:ss.SSS format.
 * @param timeStamp e.g. 01:32
 * @return the normalized time stamp, e.g. 00:01:32.000
 */
private fun getTimeStampFormat(timeStamp: String?): String {
    var updatedTimeStamp = timeStamp
    if (timeStamp?.contains(".") == false) {
        updatedTimeStamp = "$updatedTimeStamp.000"
    }
    // After reversing, index 0 is the fraction, and any missing leading fields default to 0.
    val reversedTimestamp: List<String>? = updatedTimeStamp?.split(Regex("[.:]"))?.reversed()

    val hours: Int = reversedTimestamp?.getOrNull(3)?.toIntOrNull() ?: 0
    val minutes: Int = reversedTimestamp?.getOrNull(2)?.toIntOrNull() ?: 0
    val seconds: Int = reversedTimestamp?.getOrNull(1)?.toIntOrNull() ?: 0
    // Right padding reads a fraction such as "5" as 500 ms, not 5.
    val millis: Int = reversedTimestamp?.getOrNull(0)?.padEnd(3, '0')?.toIntOrNull() ?: 0

    return String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, millis)
}


/**
 * This method converts a time stamp to millis.
 * @param timeStamp e.g. 00:00:01.230
 * @return the time stamp as a duration in milliseconds
 */
private fun convertTimeStampToMillis(timeStamp: String?): Long {
    val splitMillis: List<String> = timeStamp?.split(".") ?: listOf("")
    val timeParts: List<String> = splitMillis.getOrNull(0)?.split(":") ?: listOf("0", "0", "0")
    val millisStamp: Int = splitMillis.getOrNull(1)?.take(3)?.toIntOrNull() ?: 0

    // Only the first three colon fields count, weighted as hours, minutes and seconds; an
    // unparsable field counts as 0.
    val totalSeconds: Int = timeParts.take(3).map { it.toIntOrNull() ?: 0 }.zip(listOf(3600, 60, 1)).sumOf { (value, multiplier) -> value * multiplier }

    return (totalSeconds * 1000).toLong() + millisStamp
}


internal fun List<Annotation>?.getTimeMap(): Map<String, Time>? {
    // A missing id becomes an empty key and a missing start time becomes an empty Time; a later
    // duplicate key replaces an earlier one.
    return this?.associate { (it.id ?: "") to (it.startTime ?: Time(null, null)) }
}

internal fun List<Annotation>.getProject(): Project? {
    // Requires a non-empty list; only the first annotation's project is read.
    val annotation = this.first()
    return annotation.projectData
}

internal fun Annotation.isPreconditionEnabled(preconditionList: List<String>): Boolean {
    // Matches by exact string equality; a null precondition, no match or an empty matched string
    // all give false.
    val precondition: String = this.precondition ?: return false
    val matchedPrecondition = preconditionList.firstOrNull { it == precondition }

    // If matchedPrecondition is not empty, that mean the pre condition is enabled
    return matchedPrecondition?.isNotEmpty() ?: false
}
