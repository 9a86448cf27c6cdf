package com.brightcove.player.captioning

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.style.LineBackgroundSpan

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
        // Width is measured with the line's own text paint, so the box tracks the rendered glyphs;
        // mPaint only supplies the fill color.
        val textWidth = Math.round(paint.measureText(text, start, end))
        val margin = canvas.width - textWidth
        var leftRect = left
        var rightRect = right
        // Alignment values: 2/5 start, 3/6 end, 4 center
        when (mTextAlignment) {
            // Start alignment keeps the line's left edge and ends the box one padding past the
            // text, so padding appears on the right side only.
            2, 5 -> rightRect = left + textWidth + mPadding
            3, 6 -> leftRect = right - textWidth - mPadding
            4 -> {
                // Centered text gets padding on both sides. With a 1000 px canvas and 600 px text,
                // margin is 400, so the box spans left+200-pad to right-200+pad.
                leftRect = left + margin / 2 - mPadding
                rightRect = right - margin / 2 + mPadding
            }
        }
        // The rectangle is reused across lines and calls to avoid allocating during drawing.
        mBgRect.set(leftRect, top, rightRect, bottom)
        canvas.drawRect(mBgRect, mPaint)
    }

}
