/*
 * Checks that TimedTextView's accessibility text reads clock-style times as spoken durations with
 * plural-aware units.
 */
package com.brightcove.player.view;

import static org.junit.Assert.assertEquals;

import android.view.accessibility.AccessibilityEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimedTextViewTest {

    private static String spoken(String text) {
        TimedTextView view = new TimedTextView(RuntimeEnvironment.getApplication());
        view.setText(text);
        // Populating an accessibility event is what makes the view compute its content description
        // from the text.
        view.onPopulateAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED));
        return view.getContentDescription().toString();
    }

    @Test
    public void speaksTheTimeThroughPlurals() {
        // Three fields read as hours, minutes and seconds.
        assertEquals("1 hour 2 minutes 3 seconds", spoken("1:02:03"));
        // Two fields read as minutes and seconds, with the singular "second" for 1.
        assertEquals("0 minutes 1 second", spoken("0:01"));
        // Text with a slash is left as written.
        assertEquals("1:02 / 3:04", spoken("1:02 / 3:04"));
    }
}
