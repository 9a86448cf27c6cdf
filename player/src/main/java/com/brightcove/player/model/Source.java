package com.brightcove.player.model;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * One playable URL of a video, with its delivery type and free-form properties.
 */
public class Source {

    private final String url;
    private final DeliveryType deliveryType;
    /**
     * Each Source has its own mutable map, and playback stores a marker in it.
     */
    private final Map<String, Object> properties = new HashMap<>();

    public Source(String url, DeliveryType deliveryType) {
        this.url = url;
        // The null fallback means getDeliveryType never returns null.
        this.deliveryType = deliveryType == null ? DeliveryType.UNKNOWN : deliveryType;
    }

    /** The source's URL, or null for a null source. */
    public static String getSourceUrl(Source source) {
        return source == null ? null : source.getUrl();
    }

    public String getUrl() {
        return url;
    }

    public DeliveryType getDeliveryType() {
        return deliveryType;
    }

    /** True when the URL is a path on this device. */
    public boolean isLocal() {
        // Only a path beginning with "/" is absolute on Android, so a URL with a scheme such as
        // http: or file: is not local.
        return url != null && new File(url).isAbsolute();
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return "Source{" + deliveryType + ", " + url + "}";
    }
}
