package com.brightcove.player.analytics;

import android.content.Context;

import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.Video;

import java.util.HashMap;
import java.util.Map;

/**
 * Records the playback facts an analytics collector would report and keeps the base parameters
 * merged from addAnalyticsBaseParams; it sends nothing.
 */
public class Analytics {

    /**
     * Whether the content has a picture.
     */
    public enum MediaType {
        AUDIO, VIDEO
    }

    /**
     * Whether the content is live.
     */
    public enum DeliveryType {
        LIVE, ON_DEMAND
    }

    private final EventEmitter eventEmitter;
    private final Map<String, String> baseParams = new HashMap<>();

    private MediaType mediaType;
    private DeliveryType deliveryType;
    private boolean playbackForegrounded;
    private Video video;

    /**
     * Answers each addAnalyticsBaseParams {baseParams} with didSetAnalyticsBaseParams
     * {baseParams} carrying all parameters merged so far. The context is not used: nothing is sent.
     */
    public Analytics(EventEmitter eventEmitter, Context context) {
        this.eventEmitter = eventEmitter;
        eventEmitter.on("addAnalyticsBaseParams", this::onAddBaseParams);
        eventEmitter.on("analyticsVideoEngagement", this::onVideoEngagement);
    }

    /**
     * A new instance on the emitter with the recorded values of the given one (if any).
     */
    public static Analytics copy(Analytics analytics, EventEmitter eventEmitter, Context context) {
        // The new instance registers its own listeners on the given emitter, so it answers events
        // there from now on.
        Analytics copy = new Analytics(eventEmitter, context);
        if (analytics != null) {
            // The source's parameters are locked while they are copied, so a merge on its emitter
            // cannot change them mid-copy.
            synchronized (analytics.baseParams) {
                copy.baseParams.putAll(analytics.baseParams);
            }
            copy.mediaType = analytics.mediaType;
            copy.deliveryType = analytics.deliveryType;
            copy.playbackForegrounded = analytics.playbackForegrounded;
            // The copy holds the same Video object; the object itself is not duplicated.
            copy.video = analytics.video;
        }
        return copy;
    }

    private void onAddBaseParams(Event event) {
        Object added = event.properties.get("baseParams");
        HashMap<String, String> merged;
        synchronized (baseParams) {
            // When baseParams is missing or not a Map, nothing is merged, but the current
            // parameters are still emitted.
            if (added instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) added).entrySet()) {
                    // Entries with a null key or value are skipped. The others are stored as
                    // strings, and a later value replaces an earlier one for the same key.
                    if (entry.getKey() != null && entry.getValue() != null) {
                        baseParams.put(entry.getKey().toString(), entry.getValue().toString());
                    }
                }
            }
            // The merged map is copied while the lock is held and emitted after it is released, so
            // listeners never run under the lock. Each event gets its own copy.
            merged = new HashMap<>(baseParams);
        }
        Map<String, Object> properties = new HashMap<>();
        properties.put("baseParams", merged);
        eventEmitter.emit("didSetAnalyticsBaseParams", properties);
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public void setDeliveryType(DeliveryType deliveryType) {
        this.deliveryType = deliveryType;
    }

    public DeliveryType getDeliveryType() {
        return deliveryType;
    }

    public void setIsPlaybackForegrounded(boolean playbackForegrounded) {
        this.playbackForegrounded = playbackForegrounded;
    }

    public boolean isPlaybackForegrounded() {
        return playbackForegrounded;
    }

    public void setVideo(Video video) {
        this.video = video;
    }

    public Video getVideo() {
        return video;
    }

    /**
     * A copy of the base parameters merged so far.
     */
    public Map<String, String> getBaseParams() {
        synchronized (baseParams) {
            return new HashMap<>(baseParams);
        }
    }

    private final Map<String, Object> videoEngagement = new HashMap<>();

    /**
     * Keeps the latest value of each figure an analyticsVideoEngagement event carries (rendition,
     * buffer, measured bitrate, bytes transferred), as a collector would report them.
     */
    private void onVideoEngagement(Event event) {
        synchronized (videoEngagement) {
            // Keys in a later event replace earlier values. Keys the event does not carry keep
            // their previous values.
            videoEngagement.putAll(event.properties);
        }
    }

    /**
     * A copy of the engagement figures recorded so far.
     */
    public Map<String, Object> getVideoEngagement() {
        synchronized (videoEngagement) {
            return new HashMap<>(videoEngagement);
        }
    }
}
