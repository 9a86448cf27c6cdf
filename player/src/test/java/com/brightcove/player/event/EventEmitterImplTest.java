/*
 * Checks EventEmitterImpl delivery: on and once listeners, property lookups on missing keys, off,
 * and listeners added through an AbstractComponent.
 */
package com.brightcove.player.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventEmitterImplTest {

    @Test
    public void deliversToEveryListenerOfTheTypeSynchronously() {
        EventEmitter emitter = new EventEmitterImpl();
        List<String> seen = new ArrayList<>();
        emitter.on("play", e -> seen.add("on:" + e.getProperty("video")));
        emitter.once("play", e -> seen.add("once:" + e.getIntegerProperty("position")));
        emitter.on("pause", e -> seen.add("pause"));

        emitter.emit("play", Collections.singletonMap("video", "v1"));
        emitter.emit("play", Collections.singletonMap("position", 5L));
        // Listeners run in the order they were added. The once listener sees only the first emit,
        // where the missing "position" reads as 0, and the second emit's missing "video" reads as
        // null.
        assertEquals(List.of("on:v1", "once:0", "on:null"), seen);

        // After off() no listener of any type fires, so the count stays at 3.
        emitter.off();
        emitter.emit("play");
        emitter.emit("pause");
        assertEquals(3, seen.size());
        assertTrue(Looper.getMainLooper().isCurrentThread());
    }

    @Test
    public void componentReceivesWhatItListensFor() {
        EventEmitter emitter = new EventEmitterImpl();
        List<Object> seen = new ArrayList<>();
        new AbstractComponent(emitter) {
            {
                addListener(EventType.PLAY, e -> seen.add(e.getType()));
            }
        };
        // The component listens only for PLAY, so SEEK_TO adds nothing.
        emitter.emit(EventType.SEEK_TO);
        emitter.emit(EventType.PLAY);
        assertEquals(List.of(EventType.PLAY), seen);
    }
}
