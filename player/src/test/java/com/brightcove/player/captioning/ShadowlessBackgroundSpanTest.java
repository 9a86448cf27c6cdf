/*
 * Checks where ShadowlessBackgroundSpan draws each line's background box for four text alignments,
 * recording every drawRect call on a canvas 1000 px wide.
 */
package com.brightcove.player.captioning;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShadowlessBackgroundSpanTest {

    @Test
    public void drawsEachLinesBoxByAlignment() {
        List<String> boxes = new ArrayList<>();
        Canvas canvas = new Canvas() {
            @Override
            public int getWidth() {
                return 1000;
            }

            @Override
            public void drawRect(Rect r, Paint paint) {
                boxes.add(r.toShortString() + " " + Integer.toHexString(paint.getColor()));
            }
        };
        Paint text = new Paint() {
            @Override
            public float measureText(CharSequence chars, int start, int end) {
                // Every character measures 60 px, so line widths are easy to trace.
                return 60 * (end - start);
            }
        };
        String lines = "0123456789abcde"; // line 1: 10 chars (600 px), line 2: 5 chars (300 px)
        // These are Android's TEXT_ALIGNMENT values: 2 start, 3 end, 4 centre, and 1 gravity,
        // which the expected boxes show spanning the full width.
        for (int alignment : new int[] {2, 3, 4, 1}) {
            ShadowlessBackgroundSpan span = new ShadowlessBackgroundSpan(Color.BLUE, 10, alignment);
            // The arguments follow LineBackgroundSpan: left 0, right 1000, top 0, baseline 30,
            // bottom 40, then the text range and line number; each box runs from top to bottom.
            span.drawBackground(canvas, text, 0, 1000, 0, 30, 40, lines, 0, 10, 0);
            span.drawBackground(canvas, text, 0, 1000, 40, 70, 80, lines, 10, 15, 1);
        }
        assertEquals(List.of(
                "[0,0][610,40] ff0000ff", "[0,40][310,80] ff0000ff",       // start
                "[390,0][1000,40] ff0000ff", "[690,40][1000,80] ff0000ff", // end
                "[190,0][810,40] ff0000ff", "[340,40][660,80] ff0000ff",   // centre
                "[0,0][1000,40] ff0000ff", "[0,40][1000,80] ff0000ff"), boxes);
    }
}
