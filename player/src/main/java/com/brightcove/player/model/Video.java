/*
 * Wraps a loosely typed property map and a map of source collections keyed by delivery type. The
 * getters read fixed keys from the property map and convert what they find, returning null, NORMAL
 * or 0 when the key is missing. createVideo builds a video with one source, whose delivery type
 * comes from the URL's extension. Both maps are kept as passed in, so changes made through the
 * getters show up in later reads.
 */
package com.brightcove.player.model;

import com.brightcove.player.captioning.PreviewThumbnailFormat;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A video: its properties (id, name, description, poster, duration, ...) and its sources by delivery type.
 */
public class Video {

    /** How the picture is projected; anything but NORMAL is a 360 video. */
    public enum ProjectionFormat {
        NORMAL, EQUIRECTANGULAR
    }

    /** Marks a setter of the offline licence key set id. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface CanSetLicenseKeySetId {
    }

    /** Marks a setter of the offline licence expiry date. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface CanSetLicenseExpiryDate {
    }

    private final Map<String, Object> properties;
    private final Map<DeliveryType, SourceCollection> sourceCollections;
    private final List<PreviewThumbnailFormat> previewThumbnailSources = new ArrayList<>();

    public Video(Map<String, Object> properties, Map<DeliveryType, SourceCollection> sourceCollections) {
        // Null maps become empty ones, and missing source collections get an EnumMap keyed on
        // DeliveryType.
        this.properties = properties == null ? new HashMap<>() : properties;
        this.sourceCollections = sourceCollections == null ? new EnumMap<>(DeliveryType.class) : sourceCollections;
    }

    /** A video of one source, typed by the URL's extension. */
    public static Video createVideo(String url) {
        // For "clip.MP4?sig=1" the type is MP4, and the video gets one collection of that type
        // holding one Source with the same URL and type.
        DeliveryType type = deliveryTypeOf(url);
        Map<DeliveryType, SourceCollection> collections = new EnumMap<>(DeliveryType.class);
        collections.put(type, new SourceCollection(new LinkedHashSet<>(
                Collections.singleton(new Source(url, type))), type));
        return new Video(new HashMap<>(), collections);
    }

    private static DeliveryType deliveryTypeOf(String url) {
        // Lower-casing with Locale.US makes the extension match regardless of case; a null URL
        // becomes "" and so yields UNKNOWN.
        String path = url == null ? "" : url.toLowerCase(Locale.US);
        // The query is cut off first, so "a.mpd?t=5" is checked as "a.mpd" and gives DASH.
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        if (path.endsWith(".m3u8")) {
            return DeliveryType.HLS;
        } else if (path.endsWith(".mp4")) {
            return DeliveryType.MP4;
        } else if (path.endsWith(".mpd")) {
            return DeliveryType.DASH;
        }
        return DeliveryType.UNKNOWN;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public Map<DeliveryType, SourceCollection> getSourceCollections() {
        return sourceCollections;
    }

    public String getId() {
        return stringProperty("id");
    }

    public String getReferenceId() {
        return stringProperty("referenceId");
    }

    public String getName() {
        return stringProperty("name");
    }

    public String getDescription() {
        return stringProperty("description");
    }

    public URI getPosterImage() {
        return uriProperty("poster");
    }

    public URI getThumbnail() {
        return uriProperty("thumbnail");
    }

    public ProjectionFormat getProjectionFormat() {
        Object format = properties.get("projectionFormat");
        // Only a ProjectionFormat value counts, so a missing key or a String "EQUIRECTANGULAR"
        // gives NORMAL.
        return format instanceof ProjectionFormat ? (ProjectionFormat) format : ProjectionFormat.NORMAL;
    }

    /** The duration in milliseconds, 0 when unknown. */
    public long getDurationLong() {
        Object duration = properties.get("duration");
        // Any Number is accepted, so an Integer 90000 gives 90000L; a missing key or a String
        // gives 0.
        return duration instanceof Number ? ((Number) duration).longValue() : 0;
    }

    public List<PreviewThumbnailFormat> getPreviewThumbnailSources() {
        return previewThumbnailSources;
    }

    private String stringProperty(String key) {
        Object value = properties.get(key);
        // Any stored object is turned into text, so a Long 42 gives "42"; only a missing key or a
        // null value gives null.
        return value == null ? null : value.toString();
    }

    private URI uriProperty(String key) {
        Object value = properties.get(key);
        // A stored URI is returned as is; other values are parsed from their text by URI.create,
        // which throws IllegalArgumentException for text that is not a valid URI.
        if (value instanceof URI) {
            return (URI) value;
        }
        return value == null ? null : URI.create(value.toString());
    }

    @Override
    public String toString() {
        return "Video{" + getId() + ", " + getName() + "}";
    }
}
