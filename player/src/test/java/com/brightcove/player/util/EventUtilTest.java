/*
 * Checks that EventUtil.emit puts the given video and, when passed, the source on the emitted
 * event, and that it throws IllegalArgumentException instead of emitting when a required argument
 * is null.
 */
package com.brightcove.player.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitterImpl;
import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.Video;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventUtilTest {

    @Test
    public void emitPutsVideoAndSourceOnTheEventAndRefusesNulls() {
        EventEmitterImpl emitter = new EventEmitterImpl();
        List<Event> seen = new ArrayList<>();
        emitter.on("didSetSource", seen::add);
        Video video = Video.createVideo("http://127.0.0.1/a.mp4");
        Source source = new Source("http://127.0.0.1/a.mp4", DeliveryType.MP4);

        EventUtil.emit(emitter, "didSetSource", video, source);
        // The form without a source still emits, leaving the source property null.
        EventUtil.emit(emitter, "didSetSource", video);
        assertSame(video, seen.get(0).getProperty("video"));
        assertSame(source, seen.get(0).getProperty("source"));
        assertTrue(seen.get(1).getProperty("source") == null);

        // With both null, the video is checked first, so its message wins.
        assertEquals("A video is required.", assertThrows(IllegalArgumentException.class,
                () -> EventUtil.emit(emitter, "didSetSource", null, null)).getMessage());
        assertEquals("A source is required.", assertThrows(IllegalArgumentException.class,
                () -> EventUtil.emit(emitter, "didSetSource", video, null)).getMessage());
        // Still 2: the rejected calls emitted nothing.
        assertEquals(2, seen.size());
    }
}
