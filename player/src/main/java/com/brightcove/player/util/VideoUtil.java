package com.brightcove.player.util;

import android.net.Uri;
import android.util.Pair;

import com.brightcove.player.captioning.BrightcoveCaptionFormat;
import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.SourceCollection;
import com.brightcove.player.model.Video;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Helpers that read and change a video's sources and properties.
 */
public final class VideoUtil {

    /**
     * The pattern is compiled once. find() matches anywhere in the text, so a list of several
     * codecs still matches.
     */
    private static final Pattern ATMOS_CODEC = Pattern.compile(CodecUtil.EC3_CODEC_PATTERN_STRING);

    private VideoUtil() {
    }

    /**
     * True unless the video carries a manifest time-to-live that has run out: "manifestTimestamp"
     * (when its sources were fetched, ms since the epoch) plus "manifestTtl" (ms) lies in the past.
     */
    public static boolean isManifestTtlValid(Video video) {
        Object timestamp = video.getProperties().get("manifestTimestamp");
        Object ttl = video.getProperties().get("manifestTtl");
        // Missing or non-numeric values never expire the video. For example, timestamp 1000 and
        // ttl 500 stay valid while the clock reads below 1500.
        if (!(timestamp instanceof Number) || !(ttl instanceof Number)) {
            return true;
        }
        return System.currentTimeMillis() < ((Number) timestamp).longValue() + ((Number) ttl).longValue();
    }

    /** Keeps only the source collections of the given delivery type; a null type keeps them all. */
    public static void filterSourcesOnDeliveryType(Video video, DeliveryType deliveryType) {
        if (deliveryType != null) {
            // The removal goes through the key-set view, so it reaches the map itself. A type with
            // no collection leaves the map empty.
            video.getSourceCollections().keySet().retainAll(Collections.singleton(deliveryType));
        }
    }

    /** Drops the sources whose "codecs" property names an Atmos codec when the device cannot decode it. */
    public static void checkDolbyAtmosSources(Video video) {
        // Devices that can decode Atmos keep every source.
        if (CodecUtil.deviceHasDolbyAtmosSupport()) {
            return;
        }
        for (SourceCollection collection : video.getSourceCollections().values()) {
            Iterator<Source> sources = collection.getSources().iterator();
            while (sources.hasNext()) {
                Object codecs = sources.next().getProperties().get("codecs");
                if (codecs != null && ATMOS_CODEC.matcher(codecs.toString()).find()) {
                    // Removing through the iterator avoids a ConcurrentModificationException. A
                    // collection left with no sources stays in the map.
                    sources.remove();
                }
            }
        }
    }

    /** Adds a WebVTT caption source for each language code → URL entry to the video's "captionSources". */
    @SuppressWarnings("unchecked")
    public static void addCaptions(Video video, Map<String, String> languageCodeCaptionsMap) {
        Object existing = video.getProperties().get("captionSources");
        List<Pair<Uri, BrightcoveCaptionFormat>> captionSources;
        // An existing list is appended to in place. Any other value under the key is replaced with
        // a new list.
        if (existing instanceof List) {
            captionSources = (List<Pair<Uri, BrightcoveCaptionFormat>>) existing;
        } else {
            captionSources = new ArrayList<>();
            video.getProperties().put("captionSources", captionSources);
        }
        for (Map.Entry<String, String> entry : languageCodeCaptionsMap.entrySet()) {
            // A null map throws. Calling this again with the same entries adds duplicate caption
            // sources.
            captionSources.add(new Pair<>(Uri.parse(entry.getValue()),
                    BrightcoveCaptionFormat.createCaptionFormat("text/vtt", entry.getKey(), null)));
        }
    }
}
