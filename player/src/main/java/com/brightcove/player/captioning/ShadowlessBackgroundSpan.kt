/*
 * Paints a solid rectangle behind each text line. The rectangle's width comes from the measured
 * text plus padding, and its position from the configured alignment. The incoming text paint is
 * only used to measure; a separate paint holding the background color does the drawing, and one
 * rectangle is reused for every line.
 */
package com.brightcove.player.captioning

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.style.LineBackgroundSpan
import android.view.View

/**
 * A span for background styling that draws only the line background,
 * without applying any text-shadow.
 */
class ShadowlessBackgroundSpan(
    backgroundColor: Int,
    horizontalPadding: Int,
    textAlignment: Int
) : LineBackgroundSpan {
    private val mPadding: Int = horizontalPadding
    private val mTextAlignment: Int = textAlignment
    private val mPaint: Paint = Paint().apply {
        color = backgroundColor
    }
    private val mBgRect: Rect = Rect()

    override fun drawBackground(
        canvas: Canvas,
        paint: Paint,
        left: Int,
        right: Int,
        top: Int,
        baseline: Int,
        bottom: Int,
        text: CharSequence,
        start: Int,
        end: Int,
        lineNumber: Int
    ) {
        val textWidth = Math.round(paint.measureText(text, start, end))
        // For centering, half the margin goes on each side: with a 1000 px canvas, 600 px of text
        // and 10 padding, margin is 400, so the box runs from left+190 to right-190.
        val margin = canvas.width - textWidth
        var leftRect = left
        var rightRect = right
        // Any other alignment value leaves the box spanning the full left to right of the line.
        when (mTextAlignment) {
            View.TEXT_ALIGNMENT_TEXT_START, View.TEXT_ALIGNMENT_VIEW_START -> rightRect = left + textWidth + mPadding
            View.TEXT_ALIGNMENT_TEXT_END, View.TEXT_ALIGNMENT_VIEW_END -> leftRect = right - textWidth - mPadding
            View.TEXT_ALIGNMENT_CENTER -> {
                leftRect = left + margin / 2 - mPadding
                rightRect = right - margin / 2 + mPadding
            }
        }
        mBgRect.set(leftRect, top, rightRect, bottom)
        canvas.drawRect(mBgRect, mPaint)
    }

}
