/*
 * Positions and sizes interactive overlay elements as percentages of the video view's measured
 * video width and height, and seeks the player by emitting a seekTo event. A missing percentage
 * falls back to DEFAULT_SIZE percent, and logNullValues reports which fields were missing.
 */
package com.brightcove.player.interactivity.util

import android.widget.LinearLayout
import com.brightcove.player.interactivity.models.Popcorn
import com.brightcove.player.logging.Log
import com.brightcove.player.view.BaseVideoView

const val DEFAULT_SIZE = 10.0

internal fun BaseVideoView.getScreenSizes(): Pair<Int, Int> {
    return Pair(this.measuredVideoWidth, this.measuredVideoHeight)
}

internal fun BaseVideoView.getScreenLayoutParams(
    top: String?,
    left: String?,
    width: Int? = 0,
    height: Int? = 0
): LinearLayout.LayoutParams? {
    val screenWidth = this.getScreenSizes().first
    val screenHeight = this.getScreenSizes().second
    val defaultTop = DEFAULT_SIZE * screenHeight
    val defaultLeft = DEFAULT_SIZE * screenWidth

    // Example: top "25%" on a 720-high video gives 25*720/100 = 180 px, while a null top gives
    // 10%, which is 72 px; a value without a trailing % is read the same way.
    val topScreen = ((top?.trimEnd('%')?.toFloat()?.times(screenHeight) ?: defaultTop).toFloat() / 100).toInt()
    val leftScreen = ((left?.trimEnd('%')?.toFloat()?.times(screenWidth) ?: defaultLeft).toFloat() / 100).toInt()

    return LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply {
        topMargin = topScreen
        leftMargin = leftScreen
        // A zero or null width or height keeps WRAP_CONTENT.
        if (width != null && width != 0) {
            this.width = width
        }
        if (height != null && height != 0) {
            this.height = height
        }
    }
}

internal fun BaseVideoView.getCalculateSize(width: String?, height: String?): Pair<Int, Int> {
    val screenWidth = this.getScreenSizes().first
    val screenHeight = this.getScreenSizes().second
    val defaultWidth = DEFAULT_SIZE * screenWidth
    val defaultHeight = DEFAULT_SIZE * screenHeight
    // Uses the same percent-to-pixels rule as the margins: width "50%" of 1280 gives 640.
    val widthElement =
        ((width?.trimEnd('%')?.toFloat()?.times(screenWidth) ?: defaultWidth).toFloat() / 100).toInt()
    val heightElement =
        ((height?.trimEnd('%')?.toFloat()?.times(screenHeight) ?: defaultHeight).toFloat() / 100).toInt()

    return Pair(widthElement, heightElement)
}

internal fun BaseVideoView.jumpTo(time: Long) {
    val properties = HashMap<String, Any>()
    // The position is sent both as an Int and as a Long under separate keys.
    properties["seekPosition"] = time.toInt()
    properties["seekPositionLong"] = time

    // Nothing is emitted when eventEmitter is null.
    eventEmitter?.emit("seekTo", properties)
}

internal fun Popcorn.logNullValues(tag: String, annotationId: String) {
    // Collects the names of the null position fields, e.g. "left, width", so that one log line
    // names them all.
    val nullValuesList = listOf("left" to left, "top" to top, "height" to height, "width" to width)
        .filter { (_, value) -> value == null }
        .map { (key, _) -> key }

    if (nullValuesList.isNotEmpty()) {
        Log.e(tag, "No ${nullValuesList.joinToString(", ")} set for annotation ID: $annotationId. " +
                "Defaulting to $DEFAULT_SIZE%%. " +
                "Please adjust the value of the annotation in VideoCloud to fix this issue")
    }
}
