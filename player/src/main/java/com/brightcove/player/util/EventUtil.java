/*
 * Wraps a video, and optionally its source, in a property map under the keys "video" and "source"
 * and emits it through the given EventEmitter with the caller's event type; each overload throws
 * IllegalArgumentException before emitting when a required argument is null.
 */
package com.brightcove.player.util;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.Video;

import java.util.HashMap;
import java.util.Map;

public class EventUtil {

    public static void emit(EventEmitter eventEmitter, String eventType, Video video) {
        if (video == null) {
            throw new IllegalArgumentException(ErrorUtil.getMessage("videoRequired"));
        }
        Map<String, Object> props = new HashMap<>();
        props.put("video", video);
        eventEmitter.emit(eventType, props);
    }

    public static void emit(EventEmitter eventEmitter, String eventType, Video video, Source source) {
        if (video == null) {
            throw new IllegalArgumentException(ErrorUtil.getMessage("videoRequired"));
        }
        // Checked after the video, so a call missing both throws with the "videoRequired" message
        // and never reaches this check.
        if (source == null) {
            throw new IllegalArgumentException(ErrorUtil.getMessage("sourceRequired"));
        }
        Map<String, Object> props = new HashMap<>();
        props.put("video", video);
        props.put("source", source);
        eventEmitter.emit(eventType, props);
    }
}
