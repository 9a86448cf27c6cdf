/*
 * Chooses which source of a video to play and announces it on the emitter. The public constructor
 * wires setVideo, which emits setSource with the video and chosen source or sourceNotFound with
 * the error, and selectSource requests, answered through the requester's listener. selectSource
 * tries MP4, then HLS, then any delivery type, each time taking the first source with a non-empty
 * URL; a controller built with a custom selector hands the whole choice to it and registers no
 * listeners.
 */
package com.brightcove.player.controller;

import android.text.TextUtils;
import android.util.Log;

import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.SourceCollection;
import com.brightcove.player.model.Video;

import java.util.HashMap;
import java.util.Map;

/**
 * Picks the source to play for a video: turns setVideo into setSource and answers selectSource
 * requests.
 */
public class DefaultSourceSelectionController {

    private static final String TAG = DefaultSourceSelectionController.class.getSimpleName();

    private final EventEmitter eventEmitter;
    private final SourceSelector sourceSelector;

    /**
     * Listens for setVideo and selectSource on the emitter, choosing an MP4 source, else an HLS
     * one, else any with a URL.
     */
    public DefaultSourceSelectionController(EventEmitter eventEmitter) {
        // A null selector means selection uses the built-in MP4, HLS, any-type order.
        this(eventEmitter, null);
        eventEmitter.on("setVideo", this::onSetVideo);
        eventEmitter.on("selectSource", this::onSelectSource);
    }

    private DefaultSourceSelectionController(EventEmitter eventEmitter, SourceSelector sourceSelector) {
        this.eventEmitter = eventEmitter;
        this.sourceSelector = sourceSelector;
    }

    /**
     * A controller that hands {@link #selectSource(Video)} to the selector and listens to nothing.
     */
    public static DefaultSourceSelectionController createWithSourceSelector(EventEmitter eventEmitter,
                                                                            SourceSelector sourceSelector) {
        return new DefaultSourceSelectionController(eventEmitter, sourceSelector);
    }

    public Source selectSource(Video video) throws NoSourceFoundException {
        // A custom selector takes precedence even for a null video, which it then has to handle
        // itself.
        if (sourceSelector != null) {
            return sourceSelector.selectSource(video);
        }
        if (video == null) {
            throw new NoSourceFoundException("The video is null");
        }
        // Order matters: a video with both MP4 and HLS sources gets the MP4 one, even when the HLS
        // one is listed first.
        Source source = findSource(video, DeliveryType.MP4);
        if (source == null) {
            source = findSource(video, DeliveryType.HLS);
        }
        if (source == null) {
            source = findSource(video, null);
        }
        if (source == null) {
            throw new NoSourceFoundException("No playable source for video " + video.getId());
        }
        return source;
    }

    /**
     * The first source with a URL of the given type, or of any type when the type is null.
     */
    static Source findSource(Video video, DeliveryType deliveryType) {
        // Collections are visited in the map's iteration order, which decides the winner among
        // several matches; null collections, null source lists, null sources and empty URLs are
        // skipped.
        for (SourceCollection collection : video.getSourceCollections().values()) {
            if (collection == null || collection.getSources() == null) {
                continue;
            }
            for (Source source : collection.getSources()) {
                if (source != null && !TextUtils.isEmpty(source.getUrl())
                        && (deliveryType == null || deliveryType == source.getDeliveryType())) {
                    return source;
                }
            }
        }
        return null;
    }

    private void onSetVideo(Event event) {
        Object video = event.properties.get("video");
        // A missing or wrong-typed video is ignored without emitting anything.
        if (!(video instanceof Video)) {
            return;
        }
        Map<String, Object> properties = new HashMap<>();
        properties.put("video", video);
        try {
            properties.put("source", selectSource((Video) video));
            eventEmitter.emit("setSource", properties);
        } catch (NoSourceFoundException e) {
            Log.w(TAG, e.getMessage());
            // The failure is still announced, with the exception and its message, so listeners can
            // react to a video that cannot play.
            properties.put("error", e);
            properties.put("errorMessage", e.getMessage());
            eventEmitter.emit("sourceNotFound", properties);
        }
    }

    /**
     * Answers through the request's response listener, and only when a source was found.
     */
    private void onSelectSource(Event event) {
        Object listener = event.properties.get(Event.RESPONSE_LISTENER);
        Object video = event.properties.get("video");
        // Without both a listener to answer and a video to choose from, the request is dropped.
        if (!(listener instanceof EventListener) || !(video instanceof Video)) {
            return;
        }
        try {
            Source source = selectSource((Video) video);
            Event answer = new Event("selectSource");
            answer.properties.put("video", video);
            answer.properties.put("source", source);
            ((EventListener) listener).processEvent(answer);
        } catch (NoSourceFoundException e) {
            // Nothing is sent when no source is found, so the requester's listener is never called
            // for this request.
            Log.w(TAG, e.getMessage());
        }
    }
}
