/*
 * Marks a video for Widevine licence requests by storing the given token as a "BCOV-Auth" entry in
 * the video's "widevineHeaders" property map, but only when some source collection has a source
 * whose "key_systems" includes the Widevine key system. findAuthorizationToken reads that same
 * entry back, so the two methods share state only through the video's properties. Calling it
 * before configure, or for a video without Widevine sources, yields null.
 */
package com.brightcove.player.edge;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.SourceCollection;
import com.brightcove.player.model.Video;
import com.brightcove.player.util.Objects;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class WidevineAuthorizer implements Authorizer {

    @NonNull
    @Override
    public Video configure(@NonNull Video video, @NonNull String brightcoveAuthorizationToken) {
        Objects.requireNonNull(video, "Video cannot be null");
        Objects.requireNonNull(brightcoveAuthorizationToken, "The Brightcove Authorization token cannot be null");

        Map<DeliveryType, SourceCollection> sourceCollectionMap = video.getSourceCollections();
        Collection<SourceCollection> sourceCollections = sourceCollectionMap.values();
        // Each delivery type's collection is checked. When several match, the token is written
        // repeatedly into the same header map, so the result matches a single write.
        for (SourceCollection sourceCollection : sourceCollections) {
            if (sourceCollection != null && hasWidevineKeySystems(sourceCollection)) {
                Map<String, Object> videoProperties = video.getProperties();
                Map<String, String> widevineHeaders;
                Object headers = videoProperties.get("widevineHeaders");
                // Reusing an existing header map keeps any headers already set on the video and
                // only adds or replaces the token entry.
                if (headers instanceof Map) {
                    widevineHeaders = (Map<String, String>) headers;
                } else {
                    widevineHeaders = new HashMap<>();
                    // The new map is stored in the properties before the token is added, so the
                    // later put lands in the map the video holds.
                    videoProperties.put("widevineHeaders", widevineHeaders);
                }
                widevineHeaders.put("BCOV-Auth", brightcoveAuthorizationToken);
            }
        }

        return video;
    }

    @Nullable
    @Override
    public String findAuthorizationToken(@NonNull Video video) {
        Objects.requireNonNull(video, "Video cannot be null");

        String brightcoveAuthorizationToken = null;
        Map<String, Object> videoProperties = video.getProperties();
        Object headers = videoProperties.get("widevineHeaders");
        if (headers instanceof Map) {
            Map<String, String> widevineHeaders = (Map<String, String>) headers;
            Object authToken = widevineHeaders.get("BCOV-Auth");
            // Any non-null value is returned through toString, so a non-String entry still
            // produces a token string.
            brightcoveAuthorizationToken = authToken == null ? null : authToken.toString();
        }

        return brightcoveAuthorizationToken;
    }

    /**
     * Checks whether any Source in the collection has a Widevine key system.
     *
     * @param collection The SourceCollection to check.
     * @return True if a Source declares the Widevine key system. False when none does.
     */
    static boolean hasWidevineKeySystems(@NonNull SourceCollection collection) {
        Objects.requireNonNull(collection, "The SourceCollection cannot be null");

        boolean hasWidevineKeySystem = false;
        // The break only leaves the inner key loop, so the remaining sources are still scanned
        // after a match.
        for (Source source : collection.getSources()) {
            Map<String, Object> sourceProperties = source.getProperties();
            Map keySystems = (Map)sourceProperties.get("key_systems");

            if (keySystems != null) {
                for (Object licenseKey : keySystems.keySet()) {
                    // Only an exact key match counts; a source with no "key_systems" entry is
                    // skipped.
                    if (licenseKey.toString().equals("com.widevine.alpha")) {
                        hasWidevineKeySystem = true;
                        break;
                    }
                }
            }
        }

        return hasWidevineKeySystem;
    }
}
